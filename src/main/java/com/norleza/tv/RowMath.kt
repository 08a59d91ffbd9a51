package com.norleza.tv

import java.time.LocalDate
import java.time.temporal.IsoFields
import java.util.Locale
import kotlin.random.Random

/**
 * Álgebra de filas de la pantalla principal: año reciente, selección diaria
 * y semanal, orden por estabilidad y claves comparables de nombres.
 * Funciones puras sin estado.
 */
object RowMath {
    /** Título de la fila del Top 10 semanal. */
    const val TOP10_TITLE = "Top 10 semanal"

    /** Año actual según el reloj del sistema. */
    fun currentYear(): Int = LocalDate.now().year

    /** ¿El año cae en [actual, actual-1, actual-2]? (las filas de "reciente"). */
    fun isRecent(year: Int): Boolean = year in (currentYear() - 2)..currentYear()

    /**
     * Selección diaria estable: cambia cada día pero no entre recargas del
     * día (semilla = día actual + clave de la fila). Fila con ≤ 1 ítem → tal cual (take limit).
     */
    fun <T> dailyRotation(items: List<T>, categoryKey: String, limit: Int = 20): List<T> {
        // With 0 or 1 items there is nothing to shuffle.
        if (items.size <= 1) return items.take(limit)
        // Same day and key give the same seed, so the order is the same. Different keys shift the
        // seed, so rows rotate independently.
        val seed = LocalDate.now().toEpochDay() * 1_000_003L + categoryKey.hashCode()
        return items.shuffled(Random(seed)).take(limit)
    }

    /**
     * Semilla SEMANAL: clave del año+semana ISO y la fila → lunes a domingo
     * el MISMO conjunto (recargar no lo cambia) y cada lunes pasa a uno nuevo.
     * El prefijo del año evita que 53/01 colisionen (semana 1 de dos años).
     */
    fun weeklySeed(sectionKey: String): Long {
        val today = LocalDate.now()
        // Uses the week-based year, not the calendar year, so days at a year boundary keep the
        // seed of their ISO week.
        val weekYear = today.get(IsoFields.WEEK_BASED_YEAR)
        val week = today.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)
        // For example, week 7 ends the year key in ...07, and each week number gets its own two
        // digits.
        return (weekYear * 100L + week) * 1_000_003L + sectionKey.hashCode()
    }

    /**
     * Selección estable del Top 10 SEMANAL: estable dentro de la semana,
     * nueva cada lunes. Pool con ≤ limit ítems → tal cual (sin barajar).
     */
    fun <T> weeklyPick(pool: List<T>, sectionKey: String, limit: Int = 10): List<T> {
        // Returns the pool itself, in its original order.
        if (pool.size <= limit) return pool
        return pool.shuffled(Random(weeklySeed(sectionKey))).take(limit)
    }

    /**
     * Ordena por puntuación descendente; los empates conservan el orden
     * original. Sin puntuación (null) va al final.
     */
    fun <T> byStability(items: List<T>, scoreOf: (T) -> Int?): List<T> =
        items.withIndex()
            .sortedWith(compareByDescending<IndexedValue<T>> { scoreOf(it.value) }.thenBy { it.index })
            .map { it.value }

    /**
     * Fila "Live TV" de la pantalla principal: canales ordenados por número,
     * sin duplicados por nombre, los 40 más estables y de ellos una
     * selección estable SEMANAL.
     */
    fun weeklyTopChannels(channels: List<Channel>): List<Channel> {
        // Sorting by number first means that, among channels with the same name key, the lowest
        // number is kept.
        val deduped = dedupeByKey(channels.sortedBy { it.number }) { liveNameKey(it.name) }
        // The stable ranking keeps number order among equal scores. Only the top 40 enter the
        // weekly pick of 10.
        val ranked = byStability(deduped) { AppData.stabilityOf(it.streamId) }.take(40)
        return weeklyPick(ranked, "live-top10")
    }

    /** Tokens de calidad al final del nombre. */
    private val QUALITY_TOKENS = setOf(
        "4k", "uhd", "fhd", "hd", "sd", "720p", "1080p", "2160p", "hevc", "h265", "x265"
    )

    /** Quita de la cola una etiqueta de calidad ("HD") si no es el nombre entero. */
    private fun stripTrailingQuality(s: String): String {
        // Dropping empty pieces absorbs repeated spaces.
        val parts = s.split(" ").filter { it.isNotEmpty() }.toMutableList()
        // The size > 1 check keeps a name made only of a token, so "HD" stays "hd".
        while (parts.size > 1 && parts[parts.size - 1] in QUALITY_TOKENS) {
            parts.removeAt(parts.size - 1)
        }
        return parts.joinToString(" ")
    }

    /**
     * Clave comparable VOD: minúsculas colapsadas + SUFIJOS finales quitados
     * (2 pasadas): un paréntesis final con año ("(2022)"/"[2022]") y etiquetas
     * de calidad ("Dune 4K" == "Dune").
     */
    fun vodNameKey(name: String): String {
        var s = name.lowercase(Locale.ROOT)
            .replace(Regex("\\s+"), " ").trim()
        // Two passes cover either suffix order. "dune (2021) 4k" loses "4k" in the first pass and
        // "(2021)" in the second.
        repeat(2) {
            s = s.replace(Regex("""\s*[\(\[]\d{4}[\)\]]\s*$"""), "")
            s = stripTrailingQuality(s)
        }
        return s.replace(Regex("\\s+"), " ").trim()
    }

    /**
     * Clave comparable LIVE: minúsculas + marca al INICIO quitada (prefijo
     * "XX|" o "TAG:" corto si está en los primeros 5 chars) + puntuación
     * fuera + calidad final. "CL| Movistar Deportes HD" == "Movistar Deportes".
     */
    fun liveNameKey(name: String): String {
        var s = name.lowercase(Locale.ROOT)
        // Everything before the first '|' goes, whatever its length.
        val bar = s.indexOf('|')
        if (bar >= 0) {
            s = s.substring(bar + 1)
        } else {
            val colon = s.indexOf(':')
            // Index 0 is excluded, so a leading ':' with no tag is not treated as a prefix.
            if (colon in 1..5) s = s.substring(colon + 1)
        }
        s = s.replace(Regex("[^a-z0-9 ]"), " ")
            .replace(Regex("\\s+"), " ").trim()
        return stripTrailingQuality(s)
    }

    /** Quita duplicados (igual clave) conservando el orden. */
    fun <T> dedupeByKey(items: List<T>, key: (T) -> String): List<T> {
        val seen = HashSet<String>()
        // add returns false for a repeated key, so the first occurrence wins.
        return items.filter { seen.add(key(it)) }
    }
}
