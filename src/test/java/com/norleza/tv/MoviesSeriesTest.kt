/*
 * Browses the movie and series screens: the rows screen, its search grid, the "Ver más" category
 * grid with its filter, and the detail screens. Every test signs in through TestSupport.signedIn
 * first, and each screen is opened with TestSupport.launch. Content loads asynchronously, so each
 * step waits for a piece of visible text before asserting. The tall screen qualifier lets the rows
 * RecyclerView lay out every row without scrolling.
 */
package com.norleza.tv

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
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
class MoviesSeriesTest {
    private val ctx get() = TestSupport.context

    @Before fun start() = TestSupport.signedIn()

    private fun rows(cls: Class<out Activity>): Activity {
        val screen = TestSupport.launch<Activity>(Intent(ctx, cls))
        // The "Top 10 semanal" row title appearing is taken as the sign that the rows have loaded.
        TestSupport.waitUntil(what = "rows") { TestSupport.texts(screen).contains("Top 10 semanal") }
        return screen
    }

    /** Clicks the card showing [name] and returns the screen it opens. */
    private fun open(screen: Activity, name: String): Intent {
        // The card is clicked through the parent of the matching text view, the card's container,
        // rather than the label itself.
        TestSupport.waitUntil(what = name) { TestSupport.viewWithText(screen.window.decorView, name) != null }
        (TestSupport.viewWithText(screen.window.decorView, name)!!.parent as View).performClick()
        // Returns the intent without launching it, so callers can read its extras first.
        return TestSupport.nextStarted()
    }

    /**
     * No wait follows the click; the assertions after each search read the result count at once.
     */
    private fun search(screen: Activity, edit: Int, button: Int, text: String) {
        screen.findViewById<EditText>(edit).setText(text)
        screen.findViewById<Button>(button).performClick()
    }

    @Test fun moviesRowsSearchGridAndDetail() {
        val vod = rows(VodActivity::class.java)
        assertTrue(TestSupport.texts(vod).containsAll(listOf("Estrenos", "Ciencia Ficción")))
        // Posters load after the rows, so this waits until at least one ivPoster has a drawable.
        TestSupport.waitUntil(what = "posters") { TestSupport.all(vod.window.decorView).any { it.id == R.id.ivPoster && (it as ImageView).drawable != null } }

        // Search shows a grid instead of the rows; BACK clears it first.
        search(vod, R.id.etSearch, R.id.btnSearch, "dune")
        val results = vod.findViewById<RecyclerView>(R.id.rvSearchResults)
        assertEquals(View.VISIBLE, results.visibility)
        // "dune" matches exactly two movies in the test catalogue.
        assertEquals(2, results.adapter!!.itemCount)
        // The first BACK only hides the search grid: the rows return and the screen stays open.
        vod.onBackPressed()
        assertEquals(View.VISIBLE, vod.findViewById<View>(R.id.rvRows).visibility)
        assertFalse(vod.isFinishing)

        // "Ver más": the category grid, with each movie's year, and its filter.
        val grid = TestSupport.launch<VodListActivity>(TestSupport.verMas(vod, "Ciencia Ficción"))
        // In the category grid the title carries its year, and the year is also shown as separate
        // text.
        TestSupport.waitUntil { TestSupport.texts(grid).contains("Dune (2021)") }
        assertTrue(TestSupport.texts(grid).containsAll(listOf("2021", "2024")))
        search(grid, R.id.etFilter, R.id.btnFilterSearch, "dune")
        // The grid's filter finds the same two matches as the rows search.
        assertEquals(2, grid.findViewById<RecyclerView>(R.id.rvItems).adapter!!.itemCount)

        val detail = TestSupport.launch<MovieDetailActivity>(open(grid, "Dune (2021)"))
        // The plot becomes visible only once the movie's details have loaded.
        TestSupport.waitUntil(what = "vod_info") { detail.findViewById<View>(R.id.tvPlot).visibility == View.VISIBLE }
        assertEquals("Paul Atreides llega a Arrakis.", detail.findViewById<TextView>(R.id.tvPlot).text.toString())
        assertTrue(detail.findViewById<TextView>(R.id.tvMeta).text.contains("Ciencia ficción"))
        // With no saved position the play button offers to start, not to continue.
        assertEquals("▶ Ver ahora", detail.findViewById<Button>(R.id.btnPlay).text.toString())
    }

    @Test fun seriesRowsGridAndDetailBySeason() {
        val series = rows(SeriesActivity::class.java)
        search(series, R.id.etSearch, R.id.btnSearch, "casa")
        // "casa" matches a single series.
        assertEquals(1, series.findViewById<RecyclerView>(R.id.rvSearchResults).adapter!!.itemCount)
        series.onBackPressed()

        val grid = TestSupport.launch<SeriesListActivity>(TestSupport.verMas(series, "Series Latinas y Españolas"))
        search(grid, R.id.etFilter, R.id.btnFilterSearch, "papel")
        val detailIntent = open(grid, "La casa de papel")
        // The card's intent carries the series id; 0 is the fallback if the extra is missing.
        assertEquals(7001, detailIntent.getIntExtra(SeriesDetailActivity.EXTRA_SERIES_ID, 0))
        val detail = TestSupport.launch<SeriesDetailActivity>(detailIntent)
        TestSupport.waitUntil(what = "seasons") { TestSupport.texts(detail).contains("Temporada 2") }
        // Collects the label text of every episode row currently laid out in rvEpisodes.
        fun episodes() = TestSupport.all(detail.findViewById(R.id.rvEpisodes)).filter { it.id == R.id.tvEpisodeLabel }.map { (it as TextView).text.toString() }
        // Season 1 is shown first, with three episodes.
        TestSupport.waitUntil { episodes().size == 3 }
        assertTrue(episodes().all { it.startsWith("T1 · E") })
        TestSupport.viewWithText(detail.window.decorView, "Temporada 2")!!.performClick()
        // Both size and prefix are checked because the list is replaced asynchronously and may
        // still hold season 1 rows.
        TestSupport.waitUntil(what = "season 2") { episodes().size == 3 && episodes().all { it.startsWith("T2 · E") } }
    }
}
