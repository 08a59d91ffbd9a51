/*
 * Checks AlbertEvents against fixtures built from six channel names, with now fixed at 18:00 Los
 * Angeles time. Channels showing one match, in either team order, fold into a single fixture with
 * one variant per broadcaster. The later tests reuse that list and its Real Madrid vs Barcelona
 * fixture. They cover time formatting, vote-based signal order, skipping rejected signals, typed
 * phrases, team nicknames, search results and carrier choice.
 */
package com.norleza.tv

import com.norleza.tv.AlbertEvents.EvResult
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The event rules Albert's event jobs rest on, at a fixed "now" (6 PM US Pacific). */
class AlbertEventsTest {
    private val la = ZoneId.of("America/Los_Angeles")
    /**
     * Turns a Los Angeles wall-clock time on that one day into epoch millis, so expected start
     * times compare as plain longs.
     */
    private fun at(h: Int, m: Int) = LocalDateTime.of(2025, 6, 14, h, m).atZone(la).toInstant().toEpochMilli()
    private val now = at(18, 0)

    private fun ch(id: Int, name: String, spanish: Boolean = false, event: Boolean = true) =
        AlbertLogic.AlbCh(id, name, id, spanish, event, "", "EVENTOS DEPORTIVOS")

    /**
     * Names follow "HH:MM label = carrier". They are listed out of time order, with 306 between
     * the clásico channels, so grouping and sorting are tested as well.
     */
    private val fixtures = AlbertEvents.buildFixtures(listOf(
        ch(301, "17:30 Real Madrid vs Barcelona = ESPN"),
        ch(306, "20:00 Atlético de Madrid vs Sevilla = DAZN LaLiga"),
        ch(302, "17:30 Real Madrid vs Barcelona = DAZN LaLiga"),
        ch(303, "17:30 Barcelona vs Real Madrid = Movistar"),
        ch(304, "13:00 Premier League: Manchester City vs Liverpool = ESPN 2"),
        ch(312, "23:00 Boxeo: Canelo Álvarez vs Crawford = DAZN"),
    ), now)
    private val clasico = fixtures.first { it.label == "Real Madrid vs Barcelona" }

    @Test fun oneFixturePerMatchWithItsChannelsAsVariants() {
        assertEquals(listOf("Manchester City vs Liverpool", "Real Madrid vs Barcelona", "Atlético de Madrid vs Sevilla",
            "Canelo Álvarez vs Crawford"), fixtures.map { it.label })
        // Against now = 18:00: the 13:00 match is over, 17:30 is live, and 20:00 and 23:00 are
        // future.
        assertEquals(listOf("over", "live", "future", "future"), fixtures.map { it.state })
        // "Barcelona vs Real Madrid" is the same match; the " = CARRIER" tail is the broadcaster.
        assertEquals(listOf(301, 302, 303), clasico.variants.map { it.ch.streamId })
        assertEquals(listOf("ESPN", "DAZN LaLiga", "Movistar"), clasico.variants.map { it.carrier })
        // The competition comes from the name, not from the carrier "DAZN LaLiga".
        assertEquals(listOf("premier", "", "", "boxeo"), fixtures.map { it.comp })
        assertEquals(at(17, 30), clasico.startMs)
    }

    @Test fun timesAreUsPacific() {
        assertEquals("17:30", AlbertEvents.fmtTime(clasico.startMs!!))
        // Both instants are 20:30 UTC. January gives 12:30 (UTC−8) and July gives 13:30 (UTC−7),
        // so fmtTime follows Pacific daylight saving.
        assertEquals("12:30", AlbertEvents.fmtTime(Instant.parse("2025-01-15T20:30:00Z").toEpochMilli()))
        assertEquals("13:30", AlbertEvents.fmtTime(Instant.parse("2025-07-15T20:30:00Z").toEpochMilli()))
    }

    @Test fun signalsGoByNetVotesAndOwnRejectionsLast() {
        val k = clasico.key
        // Shared rejection and confirmation counts are keyed "fixtureKey|streamId".
        val rej = mapOf("$k|301" to 3, "$k|302" to 1)
        val conf = mapOf("$k|302" to 1, "$k|303" to 1)
        fun order(rejected: List<String>) = AlbertEvents.orderVariants(clasico, rejected, rej, conf).map { it.ch.streamId }
        // Net votes: 303 is +1, 302 is 1−1 = 0 and 301 is −3, so the order is 303, 302, 301.
        assertEquals(listOf(303, 302, 301), order(emptyList()))
        // Own rejections go last, in the order they were made.
        assertEquals(listOf(301, 303, 302), order(listOf("303", "302")))
    }

    @Test fun nextSignalSkipsRejectedOnesAndEndsAtMinusOne() {
        val ids = listOf("a", "b", "c", "d")
        // The search starts after the given index and wraps around. From 0, b is rejected, so the
        // result is c at 2. From 2, d is rejected, so it wraps to a at 0. When every id is
        // rejected the result is −1.
        assertEquals(2, AlbertEvents.nextIdx(ids, listOf("a", "b"), 0))
        assertEquals(0, AlbertEvents.nextIdx(ids, listOf("b", "d"), 2))
        assertEquals(-1, AlbertEvents.nextIdx(ids, ids, 1))
    }

    @Test fun typedPhrasesConfirmOrReject() {
        for (t in listOf("Evento Correcto", "sí, es ese", "¡Correcto!")) {
            assertTrue(t, AlbertEvents.isConfirmPhrase(t)); assertFalse(t, AlbertEvents.isRejectionPhrase(t))
        }
        for (t in listOf("Evento Incorrecto", "no es ese canal", "siguiente")) {
            assertTrue(t, AlbertEvents.isRejectionPhrase(t)); assertFalse(t, AlbertEvents.isConfirmPhrase(t))
        }
        for (t in listOf("pon ESPN", "ponme el partido del Barcelona")) {
            assertFalse(t, AlbertEvents.isConfirmPhrase(t) || AlbertEvents.isRejectionPhrase(t))
        }
    }

    @Test fun queriesNameTeamsByNicknamesAndSlips() {
        val teams = mapOf("ponme el partido del Barsa" to "barcelona", "¿a qué hora juega el Villareal?" to "villarreal",
            "quiero ver al Atleti" to "atletico", "ponme el Submarino" to "villarreal", "¿juega hoy el Madrid?" to "realmadrid",
            "ponme el Atlético de Madrid" to "atletico", "el partido del Barselona" to "barcelona")
        for ((t, team) in teams) assertEquals(t, team, AlbertEvents.evQueryInfo(t).team)
        // Champions is picked up as a competition with no team. For UFC both flags are true.
        assertEquals(AlbertEvents.EvQueryInfo(null, "champions", false, false), AlbertEvents.evQueryInfo("ponme la Champions"))
        assertEquals(AlbertEvents.EvQueryInfo(null, null, true, true), AlbertEvents.evQueryInfo("ponme la pelea de UFC"))
        // Channel names and chit-chat are no event request.
        for (t in listOf("pon ESPN Deportes", "quiero ver noticias de México", "pon DAZN LaLiga", "pon América TV",
                "hola, ¿qué planes tienen?", "ponme la película Titanic")) {
            assertEquals(t, AlbertEvents.EvQueryInfo(null, null, false, false), AlbertEvents.evQueryInfo(t))
        }
    }

    @Test fun searchFindsTheMatchOffersBoxingForUfcAndSuggestsOtherwise() {
        val madrid = AlbertEvents.evSearch("Real Madrid", fixtures) as EvResult.Match
        assertEquals(listOf(clasico), madrid.list)
        // No fixture is UFC, so the result is Alt, offering the boxing fixture.
        val ufc = AlbertEvents.evSearch("ponme la pelea de UFC", fixtures) as EvResult.Alt
        assertEquals(listOf("Canelo Álvarez vs Crawford"), ufc.list.map { it.label })
        assertEquals("over", (AlbertEvents.evSearch("Liverpool", fixtures) as EvResult.Match).list.single().state)
        val none = AlbertEvents.evSearch("Chivas", fixtures) as EvResult.None
        // An unknown team still gives None, with the parsed team and highlights as suggestions.
        assertEquals("chivas", none.info.team)
        // Highlights: what is not over, the big match first.
        assertEquals(listOf("Real Madrid vs Barcelona", "Atlético de Madrid vs Sevilla", "Canelo Álvarez vs Crawford"),
            none.suggestions.map { it.label })
    }

    @Test fun carrierChannelIsSpanishFirstThenShortest() {
        val pool = listOf(ch(122, "ESPN 2", event = false), ch(121, "ESPN", event = false),
            ch(123, "ESPN Deportes", spanish = true, event = false), ch(204, "Fox News", event = false))
        // The Spanish-flagged 123 wins first. Without it, the shortest matching name, 121 "ESPN",
        // beats 122 "ESPN 2".
        assertEquals(123, AlbertEvents.carrierPick("ESPN", pool)?.streamId)
        assertEquals(121, AlbertEvents.carrierPick("ESPN", pool.filter { !it.spanish })?.streamId)
        // A carrier with no matching channel in the pool gives null.
        assertNull(AlbertEvents.carrierPick("Fox Sports", pool))
    }
}
