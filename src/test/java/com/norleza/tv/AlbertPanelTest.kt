package com.norleza.tv

import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.FrameLayout
import android.widget.VideoView
import java.net.InetAddress
import java.net.UnknownHostException
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import okhttp3.Dns
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Albert as a user meets it on a TV: live TV, the bubble, the panel, the player. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-tvdpi")
class AlbertPanelTest {

    @Before fun reset() {
        TestSupport.signedIn()
        AlbertPanel.close()
        AlbertPanel.cancelEvCard()
        AlbertStore.resetConversation()
        AlbertStore.disarmSession()
        AlbertStore.evCardShown = false
    }

    @After fun closePanel() = AlbertPanel.close()

    private val panel get() = AlbertPanel.instance!!

    /** Live TV with its catalogue loaded, and Albert opened from its bubble. */
    private fun openAlbert(): Activity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.waitUntil(what = "live catalogue") { AppData.orderedChannels.isNotEmpty() }
        main.findViewById<FrameLayout>(android.R.id.content).findViewWithTag<View>("rager_albert_bubble").performClick()
        assertTrue(AlbertPanel.isOpen())
        return main
    }

    private fun say(text: String) {
        panel.input.setText(text)
        panel.sendBtn.performClick()
    }

    private fun shows(text: String) = TestSupport.texts(panel.root).any { it.contains(text) }
    private fun waitShows(text: String) = try {
        TestSupport.waitUntil(what = "«$text»") { AlbertPanel.isOpen() && shows(text) }
    } catch (e: AssertionError) { throw AssertionError("${e.message} in ${AlbertStore.displayLog}") }
    private fun tap(text: String) = TestSupport.viewWithText(panel.root, text)!!.performClick()

    private fun started(a: Activity): Intent {
        var next: Intent? = null
        TestSupport.waitUntil(what = "player") { next = shadowOf(a).nextStartedActivity; next != null }
        return next!!
    }

    @Test fun ponAChannelOpensThePlayerOnIt() {
        val main = openAlbert()
        say("pon ESPN Deportes")
        val next = started(main)
        assertEquals(PlayerActivity::class.java.name, next.component!!.className)
        assertEquals(123, next.getIntExtra("stream_id", 0))
        assertTrue(AlbertStore.displayLog.any { it.text.contains("Te puse «ESPN Deportes»") })
    }

    @Test fun themeAndCountryOffersChannelButtonsAndATapTunes() {
        val main = openAlbert()
        say("quiero ver noticias de México")
        waitShows("Encontré varios canales")
        assertTrue(shows("Milenio Noticias") && shows("Foro TV"))
        tap("Foro TV")
        assertEquals(102, started(main).getIntExtra("stream_id", 0))
    }

    /** The notice card comes once; then the player carries the vote box, and the phrases vote. */
    @Test fun eventRequestShowsTheNoticeOnceThenThePlayerWithTheVoteBox() {
        val main = openAlbert()
        say("ponme el partido del Real Madrid")
        waitShows("Entendido")
        assertTrue(shows("Te puse el Real Madrid vs Barcelona"))
        tap("Entendido")
        val first = started(main)
        val sess = AlbertStore.nowSession!!
        assertEquals(sess.variants[0].id.toInt(), first.getIntExtra("stream_id", 0))
        assertTrue(sess.variants.size >= 3)

        val player = Robolectric.buildActivity(PlayerActivity::class.java, first).setup().get()
        assertTrue(shows("Evento Correcto") && shows("Evento Incorrecto"))
        assertTrue(shows("Albert te puso: Real Madrid vs Barcelona · " + sess.variants[0].name))

        // «Evento Incorrecto», typed: the next signal plays in the same player.
        val second = sess.variants[1]
        say("Evento Incorrecto")
        waitShows("Te lo cambié a otra señal del mismo evento: «${second.name}»")
        val url = XtreamClient(TestSupport.TOKEN).streamUrl(second.id.toInt())
        assertEquals(url, shadowOf(player.findViewById<VideoView>(R.id.videoView)).videoURIString)

        // «Evento Correcto» confirms it, and the count reaches the server.
        val key = sess.fxKey + "|" + second.id
        val before = AlbertClient.getVoteCounts().second[key] ?: 0
        say("Evento Correcto")
        assertNull(AlbertStore.nowSession)
        TestSupport.waitUntil(what = "confirmation on the server") { (AlbertClient.getVoteCounts().second[key] ?: 0) == before + 1 }

        // A second event request in this session goes straight to the player, without the notice.
        AlbertPanel.close()
        main.findViewById<FrameLayout>(android.R.id.content).findViewWithTag<View>("rager_albert_bubble").performClick()
        say("ponme el partido del Barsa")
        assertEquals(PlayerActivity::class.java.name, started(main).component!!.className)
        assertNotNull(AlbertStore.nowSession)
    }

    @Test fun askingWhenATeamPlaysAnswersWithTheTime() {
        val main = openAlbert()
        // A match later today, in the stub's form: "HH:mm" US Pacific time, in the events category.
        val la = ZoneId.of("America/Los_Angeles")
        var start = Instant.now().plus(2, ChronoUnit.MINUTES).atZone(la)
        if (start.toLocalDate() != Instant.now().atZone(la).toLocalDate()) {
            Thread.sleep(Duration.between(Instant.now(), start.toInstant()).toMillis())
            start = Instant.now().plus(2, ChronoUnit.MINUTES).atZone(la)
        }
        val hhmm = "%02d:%02d".format(start.hour, start.minute)
        AppData.orderedChannels = AppData.orderedChannels + Channel(9901, "$hhmm Girona vs Valencia = ESPN", "", "14")
        say("¿a qué hora juega el Girona?")
        waitShows("El Girona vs Valencia es hoy a las $hhmm, hora del Pacífico de Estados Unidos")
        assertNull(shadowOf(main).nextStartedActivity)
        // Both ways are offered: the event's own signal now, and the broadcaster's own channel
        // (Spanish first: ESPN Deportes), which a tap puts on.
        assertTrue(shows("Abrir el canal ahora"))
        tap("El canal de ESPN")
        assertEquals(123, started(main).getIntExtra("stream_id", 0))
    }

    @Test fun aFilmPlaysAndASeriesOpensItsDetail() {
        val main = openAlbert()
        say("ponme la película Interstellar")
        val film = started(main)
        assertEquals(PlayerActivity::class.java.name, film.component!!.className)
        assertTrue(film.getStringExtra("url")!!.endsWith("/5032.mp4"))

        main.findViewById<FrameLayout>(android.R.id.content).findViewWithTag<View>("rager_albert_bubble").performClick()
        say("quiero ver la serie Breaking Bad")
        val series = started(main)
        assertEquals(SeriesDetailActivity::class.java.name, series.component!!.className)
        assertEquals(7011, series.getIntExtra("series_id", 0))
    }

    /** A follow-up sent while the channel list still loads keeps its answer, and the load's own line. */
    @Test fun aFollowUpWhileTheChannelsLoadKeepsEveryLine() {
        val main = openAlbert()
        AppData.orderedChannels = emptyList()
        // The load can't hand over its result while the test holds its queue.
        val loadQueue = AppData::class.java.getDeclaredField("liveLoadCallbacks").apply { isAccessible = true }.get(AppData)!!
        val real = AlbertClient.http
        val reply = java.util.concurrent.CountDownLatch(1)
        try {
            synchronized(loadQueue) {
                say("pon ESPN Deportes")
                TestSupport.waitUntil(what = "loading line") { shows("Un momento, estoy cargando los canales…") && panel.input.isEnabled }
                AlbertClient.http = real.newBuilder().addInterceptor { reply.await(); it.proceed(it.request()) }.build()
                say("hola")
            }
            TestSupport.waitUntil(what = "channel put on") { AlbertStore.displayLog.any { it.text.startsWith("Te puse «ESPN Deportes»") } }
            reply.countDown()
            TestSupport.waitUntil(what = "reply to hola") { AlbertStore.hist.last().second.startsWith("¡Hola! Soy Albert") }
        } finally {
            reply.countDown(); AlbertClient.http = real
        }
        assertEquals(123, started(main).getIntExtra("stream_id", 0))
        val log = AlbertStore.displayLog.map { it.text }
        assertTrue(log.toString(), log.none { it.isBlank() || it.startsWith("Un momento") })
        assertTrue(log.toString(), log.any { it.startsWith("Te puse «ESPN Deportes»") } && log.any { it.startsWith("¡Hola! Soy Albert") })
    }

    /** With the assistant's server unreachable: the retry note, then the failure message. */
    @Test fun serverDownGivesTheRetryNoteThenTheFailureMessage() {
        // The assistant's host name no longer resolves; a client of its own shares no connection.
        val real = AlbertClient.http
        AlbertClient.http = OkHttpClient.Builder().dns(object : Dns {
            override fun lookup(hostname: String): List<InetAddress> = throw UnknownHostException(hostname)
        }).build()
        val main: Activity
        try {
            main = openAlbert()
            // A busy frame can show and hide the note before the next check: every text it gets is kept.
            val notes = ArrayList<String>()
            panel.note.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { notes += "$s" }
                override fun afterTextChanged(s: Editable?) {}
            })
            say("hola")
            TestSupport.waitUntil(what = "retry note") { notes.any { it.isNotEmpty() } }
            assertEquals("Albert está atendiendo a otra persona. Lo intento de nuevo en unos segundos…", notes.first { it.isNotEmpty() })
            waitShows("Ahora mismo no he podido responder. Inténtalo de nuevo en unos segundos.")
            assertTrue(panel.input.isEnabled)
            assertTrue(AlbertStore.hist.none { it.second == "hola" })
        } finally {
            AlbertClient.http = real
        }
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
