/*
 * Robolectric test of favourites from start to finish. A film is marked from its detail screen and
 * a series from its season chips. The favourites screen then lists both under their headers, opens
 * the film on a tap, and drops the series on a long press. Setup signs in and waits for the VOD
 * catalogue, because the detail screens and the lookups below read items from AppData.
 */
package com.norleza.tv

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h2000dp") // both sections on screen
class FavoritesTest {
    private val ctx get() = TestSupport.context

    @Before fun start() {
        TestSupport.signedIn()
        var ok = false
        // The callback hands back whether the load succeeded. The wait passes only once it reports
        // true, so a failed load ends in a timeout.
        AppData.ensureVodCatalog(ctx) { ok = it }
        TestSupport.waitUntil(what = "catalogue") { ok }
    }

    private fun card(screen: FavoritesActivity, title: String): View =
        TestSupport.viewWithText(screen.window.decorView, title)!!.parent as View

    @Test fun markedFavouritesListOpenAndLeaveWithALongPress() {
        val dune = AppData.vodMovies.single { it.streamId == 5030 }
        val movie = TestSupport.launch<MovieDetailActivity>(MovieDetailActivity.intent(ctx, dune))
        movie.findViewById<Button>(R.id.btnFavorite).performClick()
        assertEquals("♥ En favoritos", movie.findViewById<Button>(R.id.btnFavorite).text.toString())

        val casa = AppData.seriesAll.single { it.seriesId == 7001 }
        val series = TestSupport.launch<SeriesDetailActivity>(Intent(ctx, SeriesDetailActivity::class.java)
            .putExtra(SeriesDetailActivity.EXTRA_SERIES_ID, casa.seriesId).putExtra(SeriesDetailActivity.EXTRA_TITLE, casa.name)
            .putExtra(SeriesDetailActivity.EXTRA_COVER, casa.coverUrl).putExtra(SeriesDetailActivity.EXTRA_YEAR, casa.year))
        val chips = series.findViewById<LinearLayout>(R.id.llSeasons)
        TestSupport.waitUntil(what = "episodes") { chips.childCount > 0 }
        chips.getChildAt(0).performClick() // "♡ Agregar a favoritos"

        val fav = TestSupport.launch<FavoritesActivity>(Intent(ctx, FavoritesActivity::class.java))
        TestSupport.waitUntil { TestSupport.viewWithText(fav.window.decorView, "La casa de papel") != null }
        assertTrue(TestSupport.texts(fav).containsAll(listOf("Películas", "Dune (2021)", "2021 · ★ 8.0", "Series", "La casa de papel")))
        // Posters load asynchronously, so the test waits for a drawable before tapping the card.
        TestSupport.waitUntil(what = "poster") { card(fav, "Dune (2021)").findViewById<ImageView>(R.id.ivPoster).drawable != null }

        card(fav, "Dune (2021)").performClick()
        assertEquals(5030, TestSupport.nextStarted().getIntExtra(MovieDetailActivity.EXTRA_STREAM_ID, 0))

        // A long press removes the series and confirms it with a toast. The section's empty note
        // then takes the series' place.
        card(fav, "La casa de papel").performLongClick()
        assertEquals("«La casa de papel» fuera de favoritos", ShadowToast.getTextOfLatestToast())
        TestSupport.waitUntil { TestSupport.texts(fav).contains("Aún no tienes series favoritas") }
        assertEquals(4, fav.findViewById<RecyclerView>(R.id.rvItems).adapter!!.itemCount) // two headers, the film, the note
    }
}
