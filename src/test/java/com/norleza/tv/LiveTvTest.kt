/*
 * Robolectric tests of live TV against stub data. They cover the channel rows with their event
 * badges, numbers, logos and expiry notice; search and the "Ver más" lists; the countries view;
 * and catalogue caching, focus preloading and stable channel numbering. liveTv launches
 * MainActivity and waits for the "Eventos del día" row, which shows the catalogue has loaded and
 * the rows are built. The very tall screen keeps every row laid out, so views can be found by
 * walking the view tree. Preloader's private currentId is read by reflection to follow preloading.
 */
package com.norleza.tv

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h4000dp") // tall enough that every row is laid out
class LiveTvTest {
    private val ctx get() = TestSupport.context

    @Before fun start() = TestSupport.signedIn()

    private fun liveTv(): MainActivity {
        val tv = TestSupport.launch<MainActivity>(Intent(ctx, MainActivity::class.java))
        TestSupport.waitUntil(what = "channel rows") { TestSupport.texts(tv).contains("Eventos del día") }
        return tv
    }

    @Test fun rowsShowNumbersLogosEventsAndTheExpiryNotice() {
        val tv = liveTv()
        val texts = TestSupport.texts(tv)
        assertTrue(texts.containsAll(listOf("Top 10 semanal", "Eventos del día", "Noticias", "Deportes", "Infantil", "Colombia")))
        // The panel's line ends in three days: the notice shows.
        assertEquals(View.VISIBLE, tv.findViewById<View>(R.id.expiryBox).visibility)
        // Only the word "vence" is checked, not the rest of the expiry text.
        assertTrue(tv.findViewById<TextView>(R.id.tvExpiry).text.contains("vence"))
        // Event cards carry their badge; every card its number; logos load.
        val events = TestSupport.row(tv, "Eventos del día")
        assertTrue(TestSupport.all(events).any { it.id == R.id.tvEvent && it.visibility == View.VISIBLE })
        val numbers = TestSupport.all(tv.window.decorView).filter { it.id == R.id.tvNumber }.map { (it as TextView).text.toString() }
        // Every shown number must be a positive integer. toInt throws on a label that is not a
        // number, which also fails the test.
        assertTrue(numbers.isNotEmpty() && numbers.all { it.toInt() > 0 })
        TestSupport.waitUntil(what = "logos") {
            TestSupport.all(tv.window.decorView).any { it.id == R.id.ivLogo && (it as ImageView).drawable != null }
        }
    }

    @Test fun searchAndVerMasOpenListsWhoseFilterBackClearsFirst() {
        val tv = liveTv()
        tv.findViewById<EditText>(R.id.etSearch).setText("noticias")
        tv.findViewById<Button>(R.id.btnSearch).performClick()
        val search = TestSupport.launch<ChannelListActivity>(TestSupport.nextStarted())
        val grid = search.findViewById<RecyclerView>(R.id.rvChannels)
        // The wait ends when three children are laid out: the three channels whose names match
        // "noticias".
        TestSupport.waitUntil { grid.childCount == 3 }
        assertEquals(setOf("Milenio Noticias", "Imagen Noticias", "TN Todo Noticias"),
            TestSupport.all(grid).filter { it.id == R.id.tvName }.map { (it as TextView).text.toString() }.toSet())

        search.findViewById<EditText>(R.id.etFilter).setText("milenio")
        search.findViewById<Button>(R.id.btnFilterSearch).performClick()
        assertEquals(1, grid.adapter!!.itemCount)
        // The first back clears the filter and restores all three results without finishing. Only
        // a second back leaves the screen.
        search.onBackPressed()
        assertEquals("", search.findViewById<EditText>(R.id.etFilter).text.toString())
        assertEquals(3, grid.adapter!!.itemCount)
        assertFalse(search.isFinishing)
        search.onBackPressed()
        assertTrue(search.isFinishing)

        val events = TestSupport.verMas(tv, "Eventos del día")
        assertEquals("events", events.getStringExtra("mode"))
        val list = TestSupport.launch<ChannelListActivity>(events)
        // The events list has exactly as many items as ChannelOrg's daily event channels.
        assertEquals(ChannelOrg.dailyEventChannels().size, list.findViewById<RecyclerView>(R.id.rvChannels).adapter!!.itemCount)
        val own = TestSupport.verMas(tv, "Noticias")
        assertEquals("own", own.getStringExtra("mode"))
        val names = ChannelOrg.channelsOfOwnCategory("Noticias").map { it.name }
        assertTrue(names.containsAll(listOf("Milenio Noticias", "CNN en Español")))
    }

    @Test fun countriesShowARowPerCountryAndItsList() {
        var ok = false
        // The countries screen needs the live catalogue already in AppData, so the test loads it
        // before starting the screen.
        AppData.ensureLiveCatalog(ctx) { ok = it }
        TestSupport.waitUntil { ok }
        val countries = TestSupport.launch<CountriesActivity>(Intent(ctx, CountriesActivity::class.java))
        TestSupport.waitUntil { TestSupport.texts(countries).contains("Colombia") }
        assertTrue(TestSupport.texts(countries).containsAll(listOf("México", "Colombia", "España", "Argentina", "Estados Unidos")))
        val list = TestSupport.verMas(countries, "Colombia")
        assertEquals("country", list.getStringExtra("mode"))
        val grid = TestSupport.launch<ChannelListActivity>(list).findViewById<RecyclerView>(R.id.rvChannels)
        // Señal Colombia is dead: only the three live channels.
        assertEquals(3, grid.adapter!!.itemCount)
    }

    @Test fun focusPreloadsCatalogueIsCachedAndNumbersPersist() {
        val tv = liveTv()
        val channels = AppData.orderedChannels
        // The catalogue just loaded is the last-known-good one.
        assertEquals(channels.map { it.streamId }.toSet(), CatalogCache.load(ctx)!!.second.map { it.streamId }.toSet())

        // Focus held 600 ms warms that channel's stream; leaving it releases it.
        val card = TestSupport.all(TestSupport.row(tv, "Eventos del día")).first { it.isFocusable && it.id != R.id.rvRowItems && it !is RecyclerView }
        // currentId is private, so reflection reads it: a positive value means a stream is being
        // warmed, and -1 means none is.
        val current = Preloader::class.java.getDeclaredField("currentId").apply { isAccessible = true }
        card.requestFocus()
        TestSupport.waitUntil(what = "preload") { current.getInt(Preloader) > 0 }
        tv.findViewById<View>(R.id.btnSearch).requestFocus()
        // Moving focus to the search button releases the preload at once, with no wait.
        assertEquals(-1, current.getInt(Preloader))

        // A stream keeps its number when the list comes back in another order with a new channel.
        val before = channels.associate { it.streamId to it.number }
        val cats = AppData.categories
        // The rebuilt Channel objects carry no number. The list is reversed and gains one new
        // stream, id 999, in the first category.
        val again = channels.reversed().map { Channel(it.streamId, it.name, it.iconUrl, it.categoryId) } +
            Channel(999, "Canal Nuevo", "", cats.first().id)
        val renumbered = NumberingStore.assignNumbers(ctx, cats, again)
        renumbered.filter { it.streamId != 999 }.forEach { assertEquals(before[it.streamId], it.number) }
        // The new stream gets the next free number. For example, if the highest earlier number was
        // 40, stream 999 gets 41.
        assertEquals(before.values.max() + 1, renumbered.single { it.streamId == 999 }.number)
    }
}
