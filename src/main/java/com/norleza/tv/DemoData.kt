/*
 * Builds offline sample content from fixed in-memory tables: live channels, movies and series,
 * each with their own categories, plus placeholder episodes. Category ids come from a group's
 * position in its table, and every item gets the id of its group, so the category and item lists
 * stay matched only while both read the same table order. Item ids are negative and count down
 * from separate bases: 0 for channels, -5000 for movies and -8000 for series. Playback URLs are
 * picked from four public HLS test streams, by list position or by id.
 */
package com.norleza.tv

import kotlin.math.abs

/** Datos de demostración: canales, películas y series de muestra. */
object DemoData {

    // URLs HLS públicas de prueba.
    val TEST_STREAMS = listOf(
        "https://test-streams.mux.dev/x36xhzz/x36xhzz.m3u8",
        "https://devstreaming-cdn.apple.com/videos/streaming/examples/bipbop_16x9/bipbop_16x9_variant.m3u8",
        "https://bitdash-a.akamaihd.net/content/sintel/hls/playlist.m3u8",
        "https://demo.unified-streaming.com/k8s/features/stable/video/tears-of-steel/tears-of-steel.ism/.m3u8",
    )

    // Catálogo por categoría (categoría, canales)
    private val catalog = listOf(
        "Nicaragua" to listOf("Canal 2 Televicentro", "Viva Nicaragua Canal 13", "Canal 10", "TN8", "Canal 6 Nicaragüense", "Canal 12 Nicavisión", "Vos TV Canal 14", "Canal 4", "Canal 9", "Canal 15"),
        "USA" to listOf("Telemundo", "Univision", "UniMás", "Estrella TV", "Azteca América", "WAPA América", "América TeVé", "Mega TV"),
        "México" to listOf("Las Estrellas", "Azteca Uno", "Azteca 7", "Canal 5", "Imagen TV", "Multimedios", "Once TV México", "Canal 22"),
        "Deportes" to listOf("ESPN", "ESPN 2", "ESPN 3", "Fox Sports", "Fox Sports 2", "TNT Sports", "TyC Sports", "beIN Sports", "Claro Sports", "TUDN"),
        "Películas" to listOf("HBO", "HBO Plus", "Cinemax", "TNT", "Space", "Studio Universal", "FX", "AXN", "Sony Channel", "Warner Channel", "Cinecanal", "Golden"),
        "Infantil" to listOf("Cartoon Network", "Disney Channel", "Disney Junior", "Nickelodeon", "Nick Jr", "Discovery Kids", "Boomerang", "Nat Geo Kids"),
        "Noticias" to listOf("CNN en Español", "NTN24", "Foro TV", "Milenio Televisión", "DW Español", "France 24 Español", "RT en Español", "Telesur"),
        "Internacional" to listOf("Telefe", "El Trece", "Antena 3 Internacional", "TVE Internacional", "Caracol Internacional", "RCN Internacional", "TV Chile", "América Televisión"),
    )

    // Qué país corresponde a cada canal, por nombre.
    val COUNTRY_OVERRIDES = mapOf(
        "Telefe" to "Argentina",
        "El Trece" to "Argentina",
        "Antena 3 Internacional" to "España",
        "TVE Internacional" to "España",
        "Caracol Internacional" to "Colombia",
        "RCN Internacional" to "Colombia",
        "TV Chile" to "Chile",
        "América Televisión" to "Perú",
    )

    /**
     * Ids are one-based positions, so "Nicaragua" becomes "demo-1" and "Internacional" becomes
     * "demo-8". Reordering the catalog changes every id.
     */
    fun categories(): List<Category> =
        catalog.mapIndexed { i, (name, _) -> Category("demo-${i + 1}", name) }

    /**
     * Builds channels in catalog order. Each channel gets the category id that categories() gives
     * its group, so the channels of "Deportes" (fourth group) carry "demo-4".
     */
    fun channels(): List<Channel> {
        val out = mutableListOf<Channel>()
        // Decremented before each add, so stream ids run -1, -2, … and never repeat. With 72
        // channels they end at -72, above the -5001 where movies start.
        var sid = 0
        catalog.forEachIndexed { catIndex, (_, names) ->
            names.forEach { name ->
                sid--
                out.add(Channel(sid, name, "", "demo-${catIndex + 1}"))
            }
        }
        return out
    }

    /**
     * Streams are assigned round-robin by position in the given list, not by id. With four
     * streams, the first and fifth channels both get the first URL. If two channels share a
     * streamId, toMap keeps the URL of the later one.
     */
    fun streamUrls(channels: List<Channel>): Map<Int, String> =
        channels.mapIndexed { i, c -> c.streamId to TEST_STREAMS[i % TEST_STREAMS.size] }.toMap()

    /**
     * Picks a stream from the absolute value of the id, modulo four. For id -5, 5 % 4 = 1, so it
     * returns the second URL. This lets the negative demo ids index the list.
     */
    fun demoPlayUrl(id: Int): String =
        TEST_STREAMS[abs(id) % TEST_STREAMS.size]

    // ---- Películas demo ----
    // (título, año, puntuación)
    private val VOD_CATALOG = listOf(
        "Acción" to listOf(
            Triple("John Wick 4", 2023, 8.6), Triple("Misión imposible: Sentencia mortal", 2023, 8.2),
            Triple("Top Gun: Maverick", 2022, 8.8), Triple("Tyler Rake 2", 2023, 7.8),
            Triple("The Equalizer 3", 2023, 7.6), Triple("Rápidos y furiosos X", 2023, 7.4),
        ),
        "Familiar" to listOf(
            Triple("Super Mario Bros.: La película", 2023, 8.4), Triple("Barbie", 2023, 8.1),
            Triple("Wonka", 2023, 8.0), Triple("Elemental", 2023, 7.9),
            Triple("Wish: El poder de los deseos", 2023, 7.2), Triple("Leo", 2023, 7.5),
        ),
        "Drama" to listOf(
            Triple("Oppenheimer", 2023, 9.0), Triple("Los asesinos de la luna", 2023, 8.3),
            Triple("Pobres criaturas", 2023, 8.5), Triple("La sociedad de la nieve", 2023, 8.7),
            Triple("Anatomía de una caída", 2023, 8.2), Triple("Vidas pasadas", 2023, 8.4),
        ),
        "Ciencia ficción" to listOf(
            Triple("Dune: Parte dos", 2024, 9.1), Triple("Avatar: El camino del agua", 2022, 8.6),
            Triple("Guardianes de la galaxia Vol. 3", 2023, 8.3), Triple("The Creator", 2023, 7.7),
            Triple("Godzilla Minus One", 2023, 8.5), Triple("Rebel Moon", 2023, 6.9),
        ),
    )

    /**
     * Uses the same positional scheme as categories(), with the prefix "demo-vod-". Movies use
     * these ids through movies().
     */
    fun vodCategories(): List<Category> =
        VOD_CATALOG.mapIndexed { i, (name, _) -> Category("demo-vod-${i + 1}", name) }

    /**
     * The counter is decremented before each add, so the first movie gets -5001 and the 24 movies
     * end at -5024. The year is stored as text, and every movie is tagged "mp4".
     */
    fun movies(): List<VodItem> {
        val out = mutableListOf<VodItem>()
        var sid = -5000
        VOD_CATALOG.forEachIndexed { idx, (_, titles) ->
            titles.forEach { (title, year, rating) ->
                sid--
                out.add(VodItem(sid, title, "", "demo-vod-${idx + 1}", "mp4", "$year", rating, 0L, 0))
            }
        }
        return out
    }

    // ---- Series demo ----
    private val SERIES_CATALOG = listOf(
        "Drama" to listOf("Breaking Bad" to 9.5, "The Last of Us" to 9.2, "Juego de tronos" to 9.0),
        "Crimen" to listOf("La casa de papel" to 8.4, "El juego del calamar" to 8.6),
        "Ciencia ficción" to listOf("Stranger Things" to 8.9, "The Mandalorian" to 8.5, "Dark" to 8.8),
        "Comedia" to listOf("Miércoles" to 8.3),
    )

    /**
     * Uses the positional scheme with the prefix "demo-ser-". "Comedia", the fourth group, becomes
     * "demo-ser-4".
     */
    fun seriesCategories(): List<Category> =
        SERIES_CATALOG.mapIndexed { i, (name, _) -> Category("demo-ser-${i + 1}", name) }

    /**
     * Decrements before each add, so the nine series get ids -8001 through -8009. These ids stay
     * clear of the movie range.
     */
    fun series(): List<SeriesItem> {
        val out = mutableListOf<SeriesItem>()
        var sid = -8000
        SERIES_CATALOG.forEachIndexed { idx, (_, titles) ->
            titles.forEach { (title, rating) ->
                sid--
                out.add(SeriesItem(sid, title, "", "demo-ser-${idx + 1}", rating, 0L, 0))
            }
        }
        return out
    }

    // Series demo no tienen temporadas reales: se devuelven tres episodios de muestra con ids derivados del id de la serie.
    fun seriesEpisodes(seriesId: Int): List<Episode> =
        (1..3).map { n ->
            Episode((-(abs(seriesId) * 10 + 9000 + n)).toString(), 1, n, "Episodio $n", "mp4")
        }
}
