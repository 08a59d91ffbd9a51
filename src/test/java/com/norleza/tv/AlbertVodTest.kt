/*
 * Unit tests, with no Android runner, of AlbertVod's film rules: resolve turns a request into a
 * film to play or a series to open, esPeli tells film requests apart from other requests, and
 * esAceptacion recognises short acceptances. Each test builds its lists inline, so every assertion
 * depends only on the items passed in.
 */
package com.norleza.tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The film rules behind "ponme la película …": titles with years and copies, and what counts as a film turn. */
class AlbertVodTest {
    /**
     * Builds a VodItem with fixed category "54" and container "mkv". Only the id, name, year and
     * rating vary, and rating is 7.0 unless given.
     */
    private fun movie(id: Int, name: String, year: Int, rating: Double = 7.0) = VodItem(id, name, "", "54", "mkv", "", rating, 0L, year)

    @Test fun titlesMatchWithoutTheirYearAndCopiesCountOnce() {
        // The two Oppenheimer entries share a title and a year. The test expects one result: the
        // plain copy rated 8.3, not the 4K copy at 7.0.
        val movies = listOf(movie(5043, "Oppenheimer (2023) 4K", 2023), movie(5042, "Oppenheimer (2023)", 2023, 8.3),
            movie(5001, "Superman (2025)", 2025), movie(5034, "Blade Runner 2049 [2017]", 2017))
        val series = listOf(SeriesItem(7011, "Breaking Bad", "", "61"))
        assertEquals(AlbertVod.Result.Play(movies[1]), AlbertVod.resolve("Oppenheimer", movies, series))
        assertEquals(AlbertVod.Result.Play(movies[2]), AlbertVod.resolve("Superman 2025", movies, series))
        // Here 2049 is part of the title, and the year sits in square brackets; the request still
        // resolves to that film.
        assertEquals(AlbertVod.Result.Play(movies[3]), AlbertVod.resolve("Blade Runner 2049", movies, series))
        assertEquals(AlbertVod.Result.Open(series[0]), AlbertVod.resolve("breaking bad", movies, series))
    }

    @Test fun filmRequestsAndAcceptancesAreTold() {
        assertTrue(AlbertVod.esPeli("ponme la película Titanic"))
        assertTrue(AlbertVod.esPeli("quiero ver algo de terror, una peli"))
        assertFalse(AlbertVod.esPeli("pon ESPN Deportes"))
        assertTrue(AlbertVod.esAceptacion("la primera"))
        assertTrue(AlbertVod.esAceptacion("sí, esa."))
        assertFalse(AlbertVod.esAceptacion("ponme el partido del Real Madrid"))
        assertFalse(AlbertVod.esAceptacion("quiero ver noticias"))
    }
}
