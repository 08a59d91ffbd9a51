/*
 * Plays live channels, movies and episodes through PlayerActivity and checks the URL it sets, the
 * key handling, and the positions kept in RecentStore. Robolectric's ShadowVideoView decodes
 * nothing; it records the URI, the state and the position, so tests set a duration and seek by
 * hand. The helpers follow the app's own path: clicking a card records a started intent, player()
 * builds PlayerActivity from it, and watchAndLeave ends the player so its position is saved. Rows
 * screens are paused and resumed to reload their Recientes row. Each test starts signed in with no
 * event session armed in AlbertStore.
 */
package com.norleza.tv

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private val ctx get() = TestSupport.context

    @Before fun reset() {
        TestSupport.signedIn()
        // Clears any event session a previous test left, so channel choices here are not treated
        // as part of one.
        AlbertStore.disarmSession()
    }

    // ── helpers: the app's rows, the player's VideoView ──

    /** The first card of the row titled [title] on a rows screen, scrolling down to it as a user would. */
    private fun firstCardOfRow(screen: Activity, title: String): View {
        val rows = screen.findViewById<RecyclerView>(R.id.rvRows)
        var card: View? = null
        // Only rows on screen have child views, so each pass scans the laid-out rows and, if the
        // title is missing, scrolls half a screen down before the next try.
        TestSupport.waitUntil(what = "row $title") {
            for (i in 0 until rows.childCount) {
                val row = rows.getChildAt(i)
                if (row.findViewById<TextView>(R.id.tvRowTitle).text.toString() == title)
                    // The first laid-out card of that row's horizontal list.
                    card = row.findViewById<RecyclerView>(R.id.rvRowItems).getChildAt(0)
            }
            if (card == null) rows.scrollBy(0, rows.height / 2)
            card != null
        }
        return card!!
    }

    private fun firstRowItems(screen: Activity): RecyclerView {
        var items: RecyclerView? = null
        TestSupport.waitUntil(what = "rows") {
            val rows = screen.findViewById<RecyclerView>(R.id.rvRows)
            // takeIf keeps waiting until the first row's items are actually laid out, not just the
            // row.
            items = rows.getChildAt(0)?.findViewById<RecyclerView>(R.id.rvRowItems)?.takeIf { it.childCount > 0 }
            items != null
        }
        return items!!
    }

    /** Starts the player the way [screen] asked for it. */
    private fun player(screen: Activity): ActivityController<PlayerActivity> {
        // Consumes the screen's last started intent and insists it targets PlayerActivity.
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, next.component!!.className)
        // setup() runs create, start and resume with that intent, as the system would.
        return Robolectric.buildActivity(PlayerActivity::class.java, next).setup()
    }

    private fun video(p: ActivityController<PlayerActivity>) = p.get().findViewById<VideoView>(R.id.videoView)
    private fun shadowVideo(p: ActivityController<PlayerActivity>): ShadowVideoView = shadowOf(video(p))

    /** Plays on to [positionMs] of [durationMs] (no video decodes here), then leaves the player. */
    private fun watchAndLeave(p: ActivityController<PlayerActivity>, positionMs: Int, durationMs: Int) {
        // The duration has to be set on the shadow, since nothing is decoded to learn it.
        shadowVideo(p).setDuration(durationMs)
        video(p).seekTo(positionMs)
        // Running the whole leave sequence gives the player each lifecycle step at which it may
        // save the position.
        p.pause().stop().destroy()
    }

    /**
     * The expected live address: the session token and the channel's streamId with a .ts suffix.
     */
    private fun liveUrl(ch: Channel) = "https://bridge.streamhub.example/${TestSupport.TOKEN}/live/${ch.streamId}.ts"

    /** Live TV → the first channel of the first row → the player. */
    private fun channelFromLiveTv(): Triple<ActivityController<MainActivity>, Channel, ActivityController<PlayerActivity>> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val card = firstRowItems(main.get()).getChildAt(0)
        val name = card.findViewById<TextView>(R.id.tvName).text.toString()
        // Maps the card's visible name back to its Channel; first throws if no channel has that
        // name.
        val ch = AppData.orderedChannels.first { it.name == name }
        card.performClick()
        return Triple(main, ch, player(main.get()))
    }

    // ── jobs ──

    @Test fun channelFromLiveTvPlaysItsUrlAndComesFirstInRecientes() {
        val (main, ch, p) = channelFromLiveTv()
        assertEquals(liveUrl(ch), shadowVideo(p).videoURIString)
        // START means the player called start() on the view, not just set its URI.
        assertEquals(ShadowVideoView.START, shadowVideo(p).currentVideoState)
        p.pause().stop().destroy()

        // Pausing and resuming makes the live screen rebuild its rows, including Recientes.
        main.pause().resume()
        val first = firstCardOfRow(main.get(), "Recientes")
        assertEquals(ch.name, first.findViewById<TextView>(R.id.tvName).text.toString())
    }

    @Test fun numberKeysTuneTheChannelWithThatNumber() {
        val (_, ch, p) = channelFromLiveTv()
        // A number of 10 or more needs at least two key presses, and a different stream makes the
        // retune observable.
        val target = AppData.orderedChannels.first { it.number >= 10 && it.streamId != ch.streamId }
        for (d in target.number.toString()) {
            // Digit key codes are consecutive, so for the digit '3' this gives KEYCODE_0 + 3,
            // which is KEYCODE_3.
            val code = KeyEvent.KEYCODE_0 + (d - '0')
            p.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            p.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
        // The digits wait for the remote's pause before tuning: still on the first channel.
        assertEquals(liveUrl(ch), shadowVideo(p).videoURIString)
        TestSupport.waitUntil(what = "tuned by number") { shadowVideo(p).videoURIString == liveUrl(target) }
        // Tuning by number also puts the new channel first in the live recents.
        assertEquals(target.streamId.toString(), RecentStore.load(ctx, RecentStore.SECTION_LIVE).first().contentId)
    }

    @Test fun movieLeftAtAPositionContinuesFromThere() {
        val vod = Robolectric.buildActivity(VodActivity::class.java).setup()
        // Opens the first movie of the first row.
        firstRowItems(vod.get()).getChildAt(0).performClick()
        val detailIntent = shadowOf(vod.get()).nextStartedActivity
        val detail = TestSupport.launch<MovieDetailActivity>(detailIntent)
        assertEquals("▶ Ver ahora", detail.findViewById<Button>(R.id.btnPlay).text.toString())
        detail.findViewById<Button>(R.id.btnPlay).performClick()
        val p = player(detail)
        // The panel gives this film no extension: it plays as mp4.
        assertEquals("https://bridge.streamhub.example/${TestSupport.TOKEN}/movie/5031.mp4", shadowVideo(p).videoURIString)
        // 1,800,000 ms of 5,400,000 ms is 30 minutes into a 90-minute film.
        watchAndLeave(p, 1_800_000, 5_400_000)

        // The detail screen offers to continue, and the movies' Recientes row shows the progress.
        val again = TestSupport.launch<MovieDetailActivity>(detailIntent)
        val btnPlay = again.findViewById<Button>(R.id.btnPlay)
        // The relaunched detail screen reads the saved position and offers to continue at 30:00.
        assertEquals("▶ Continuar en 30:00", btnPlay.text.toString())
        vod.pause().resume()
        val card = firstCardOfRow(vod.get(), "Recientes")
        assertEquals("30:00", card.findViewById<TextView>(R.id.tvItemPos).text.toString())
        val bar = card.findViewById<ProgressBar>(R.id.pbItemProgress)
        assertEquals(View.VISIBLE, bar.visibility)
        // 333 matches 1,800,000 / 5,400,000 scaled to 1000 and truncated.
        assertEquals(333, bar.progress)

        // Playing it again starts at the saved position.
        btnPlay.performClick()
        // The player built from the continue click starts at the saved 1,800,000 ms.
        assertEquals(1_800_000, video(player(again)).currentPosition)
    }

    @Test fun episodeLeftAtAPositionShowsInTheSeriesRowsAndContinues() {
        val series = Robolectric.buildActivity(SeriesActivity::class.java).setup()
        firstRowItems(series.get()).getChildAt(0).performClick()
        val detailIntent = shadowOf(series.get()).nextStartedActivity
        // Relaunches the detail screen from the same intent on each call and plays its first
        // episode.
        fun episodeFromDetail(): ActivityController<PlayerActivity> {
            val detail = TestSupport.launch<SeriesDetailActivity>(detailIntent)
            val eps = detail.findViewById<RecyclerView>(R.id.rvEpisodes)
            TestSupport.waitUntil(what = "episodes") { eps.childCount > 0 }
            eps.getChildAt(0).performClick()
            return player(detail)
        }
        val p = episodeFromDetail()
        assertTrue(shadowVideo(p).videoURIString.contains("/series/"))
        // 600,000 ms of 2,400,000 ms: ten minutes, a quarter of the episode.
        watchAndLeave(p, 600_000, 2_400_000)

        series.pause().resume()
        val card = firstCardOfRow(series.get(), "Recientes")
        assertEquals("T1 · E1 · 10:00", card.findViewById<TextView>(R.id.tvItemPos).text.toString())
        // 250 is 600,000 / 2,400,000 scaled to 1000.
        assertEquals(250, card.findViewById<ProgressBar>(R.id.pbItemProgress).progress)

        // Opening the same episode again resumes at the saved 600,000 ms.
        assertEquals(600_000, video(episodeFromDetail()).currentPosition)
    }

    @Test fun albertsEventChannelKeepsItsSessionAndItsSkipSwitchesTheSignalInPlace() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        firstRowItems(main)
        // The first two channels become the event's two signals, a first and b second.
        val (a, b) = AppData.orderedChannels.take(2)
        val session = AlbertStore.Session("fx-1", "Final", "Copa", null, "",
            listOf(a, b).map { AlbertStore.VariantRef(it.streamId.toString(), it.name, "") }, 0)
        val variant = AlbertEvents.AlbVariant(AlbertLogic.AlbCh(a.streamId, a.name, a.number, true, true, "", ""), 0, "")
        TuneFixtureStart(session, main, variant).invoke()
        val p = player(main)
        assertEquals(liveUrl(a), shadowVideo(p).videoURIString)
        // The same session object stays current in AlbertStore while its channel plays.
        assertSame(session, AlbertStore.nowSession)

        // The phone layer's "Evento Incorrecto": the same player moves to the next signal.
        TestSupport.viewWithText(p.get().window.decorView, "Evento Incorrecto")!!.performClick()
        // The same controller is still in use: the switch happens inside the open player, not
        // through a new activity.
        assertEquals(liveUrl(b), shadowVideo(p).videoURIString)
        assertEquals(b.streamId.toString(), RecentStore.load(ctx, RecentStore.SECTION_LIVE).first().contentId)

        // A channel the user picks ends the event session.
        PlayerActivity.open(p.get(), a.streamId)
        assertNull(AlbertStore.nowSession)
    }

    // ── rules the jobs rest on ──

    @Test fun positionIsSavedWhilePlayingNotOnlyOnLeaving() {
        // A movie not reached through the rows; only its id and title matter for the checks below.
        val movie = VodItem(5001, "Superman (2025)", "", "50", "mkv", "")
        val detail = TestSupport.launch<MovieDetailActivity>(MovieDetailActivity.intent(ctx, movie))
        detail.findViewById<Button>(R.id.btnPlay).performClick()
        val p = player(detail)
        shadowVideo(p).setDuration(7_740_000)
        video(p).seekTo(65_000)
        // The player is never left here, so the position can only reach RecentStore through a save
        // made while playing.
        TestSupport.waitUntil(what = "periodic save") {
            RecentStore.load(ctx, RecentStore.SECTION_MOVIES).first().positionMs == 65_000L
        }
        // The duration is saved together with the position.
        assertEquals(7_740_000L, RecentStore.load(ctx, RecentStore.SECTION_MOVIES).first().durationMs)
    }

    @Test fun unplayableStreamShowsAMessageAndAnUnknownNumberKeepsTheChannel() {
        val (_, ch, p) = channelFromLiveTv()
        val message = p.get().findViewById<TextView>(R.id.tvMessage)
        assertEquals(View.GONE, message.visibility)

        // The decoder's error: a message on screen, handled (no system dialog).
        assertTrue(shadowVideo(p).onErrorListener.onError(null, 1, 0))
        assertEquals(View.VISIBLE, message.visibility)
        assertEquals("No se pudo reproducir este contenido.", message.text.toString())

        // A number no channel has: a notice, and the channel stays.
        repeat(3) { p.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_9)) }
        TestSupport.waitUntil(what = "unknown number") { ShadowToast.getTextOfLatestToast() == "No hay canal 999." }
        // After an unknown number the player keeps the stream it had.
        assertEquals(liveUrl(ch), shadowVideo(p).videoURIString)
    }
}
