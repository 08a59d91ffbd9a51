package com.norleza.tv

import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

/**
 * Modelos de eventos de ALBERT: variantes (canal con su posición) y fixtures con sus variantes.
 * Arma la cartelera del día desde los canales de eventos diarios, reconoce qué evento pide una
 * frase (equipo, competición, pelea, UFC) y lo busca; ordena las señales de un evento por votos.
 */
object AlbertEvents {

    data class AlbVariant(val ch: AlbertLogic.AlbCh, val pos: Int, val carrier: String)
    /**
     * key is joined with a streamId as "key|streamId" to look up vote counts.
     */
    data class AlbFixture(val home: String, val away: String, val comp: String,
                          val live: Boolean, val start: String, val startMs: Long?, val key: String,
                          val finazo: Boolean = false, val variants: List<AlbVariant>,
                          val label: String, val state: String)

    /** Qué evento pide una frase: equipo, competición, pelea y UFC (claves internas). */
    data class EvQueryInfo(val team: String?, val comp: String?, val pelea: Boolean, val ufc: Boolean)

    sealed class EvResult {
        data class Match(val list: List<AlbFixture>, val suggestions: List<AlbFixture>) : EvResult()
        /** No hay UFC hoy, pero sí boxeo. */
        data class Alt(val list: List<AlbFixture>) : EvResult()
        data class None(val info: EvQueryInfo, val suggestions: List<AlbFixture>) : EvResult()
    }

    /** Las horas de los nombres de evento son del Pacífico de Estados Unidos. */
    private val PACIFIC: ZoneId = ZoneId.of("America/Los_Angeles")
    /** Tiempo tras el inicio durante el que un evento cuenta como en vivo. */
    private const val LIVE_MS = 3L * 60 * 60_000L

    private val HOUR_RE = Regex("^\\s*(\\d{1,2}):(\\d{2})\\s*(AM|PM)?", RegexOption.IGNORE_CASE)
    private val CARRIER_RE = Regex("\\s+=\\s*(.+)$")
    /** "Premier League: " y similares delante de los equipos. */
    private val COMP_PREFIX_RE = Regex("^[^:]{2,40}:\\s+")
    private val VS_RE = Regex("\\s+(vs\\.?|v|-)\\s+", RegexOption.IGNORE_CASE)

    // ── Competiciones y equipos: patrones sobre texto en minúsculas, sin acentos ni signos ──

    private class Comp(val key: String, val label: String, pattern: String) {
        val re = Regex("\\b($pattern)\\b")
    }
    private val COMPS = listOf(
        Comp("champions", "Champions League", "champions( league)?|liga de campeones|ucl|orejona"),
        Comp("laliga", "LaLiga", "(?<!dazn )la ?liga|liga espanola|liga de espana"),
        Comp("premier", "Premier League", "premier( league)?|liga inglesa|epl"),
        Comp("bundesliga", "Bundesliga", "bundesliga|liga alemana"),
        Comp("seriea", "Serie A", "serie a|calcio|liga italiana"),
        Comp("ligue1", "Ligue 1", "ligue 1|liga francesa"),
        Comp("ligamx", "Liga MX", "liga ?mx|liga mexicana"),
        Comp("mls", "MLS", "mls"),
        Comp("libertadores", "Copa Libertadores", "libertadores"),
        Comp("mundial", "Mundial", "mundial|copa del mundo"),
        Comp("nba", "NBA", "nba(?! tv)"),
        Comp("nfl", "NFL", "nfl|super bowl"),
        Comp("ufc", "UFC", "ufc"),
        Comp("boxeo", "boxeo", "boxeo|box"),
    )

    /** (clave, alias) en orden de prioridad: el primer alias presente decide el equipo. */
    private val TEAM_ALIASES: List<Pair<String, String>> = listOf(
        "realmadrid" to "real madrid",
        "atletico" to "atletico de madrid|atletico madrid|atletico|atleti|colchoneros",
        "realmadrid" to "madrid|merengues?|madridistas?",
        "barcelonasc" to "barcelona sc|barcelona de guayaquil",
        "barcelona" to "barcelona|barca|barsa|barza|blaugrana|cules",
        "sevilla" to "sevilla", "betis" to "betis", "valencia" to "valencia",
        "villarreal" to "villarreal|submarino amarillo|submarino",
        "athletic" to "athletic( club| bilbao)?", "realsociedad" to "real sociedad", "girona" to "girona",
        "mancity" to "manchester city|man city|city", "manutd" to "manchester united|man united|man utd|united",
        "liverpool" to "liverpool", "arsenal" to "arsenal", "chelsea" to "chelsea", "tottenham" to "tottenham|spurs",
        "juventus" to "juventus|juve", "intermiami" to "inter miami", "inter" to "inter de milan|internazionale|inter",
        "milan" to "ac milan|milan", "napoli" to "napoli", "bayern" to "bayern( munich)?",
        "dortmund" to "borussia dortmund|dortmund", "psg" to "psg|paris saint germain",
        "america" to "club america|america(?! tv)", "chivas" to "chivas|guadalajara",
        "cruzazul" to "cruz azul", "pumas" to "pumas", "tigres" to "tigres", "monterrey" to "monterrey|rayados",
        "boca" to "boca juniors|boca", "river" to "river plate|river",
    )
    private val TEAM_LABEL = mapOf(
        "realmadrid" to "Real Madrid", "atletico" to "Atlético de Madrid", "barcelonasc" to "Barcelona SC",
        "barcelona" to "Barcelona", "sevilla" to "Sevilla", "betis" to "Betis", "valencia" to "Valencia",
        "villarreal" to "Villarreal", "athletic" to "Athletic Club", "realsociedad" to "Real Sociedad",
        "girona" to "Girona", "mancity" to "Manchester City", "manutd" to "Manchester United",
        "liverpool" to "Liverpool", "arsenal" to "Arsenal", "chelsea" to "Chelsea", "tottenham" to "Tottenham",
        "juventus" to "Juventus", "intermiami" to "Inter Miami", "inter" to "Inter", "milan" to "Milan",
        "napoli" to "Napoli", "bayern" to "Bayern", "dortmund" to "Dortmund", "psg" to "PSG",
        "america" to "América", "chivas" to "Chivas", "cruzazul" to "Cruz Azul", "pumas" to "Pumas",
        "tigres" to "Tigres", "monterrey" to "Monterrey", "boca" to "Boca Juniors", "river" to "River Plate",
    )
    private val TEAM_RES = TEAM_ALIASES.map { (k, a) -> k to Regex("\\b($a)\\b") }
    /** Alias de una sola palabra, para reconocerlos con una falta leve («Villareal», «Barselona»). */
    private val TEAM_WORDS = TEAM_ALIASES.flatMap { (k, a) ->
        a.split("|").filter { it.length >= 5 && it.all { c -> c in 'a'..'z' } }.map { k to it }
    }
    private val PELEA_RE = Regex("\\b(pelea|peleas|combate|combates|velada|box|boxeo|mma|ufc)\\b")

    /** Texto comparable: minúsculas, sin acentos, solo letras y dígitos separados por un espacio. */
    private fun txt(s: String?): String = AlbertLogic.gNorm(s)

    private fun teamOf(t: String): String? {
        TEAM_RES.firstOrNull { it.second.containsMatchIn(t) }?.let { return it.first }
        val words = t.split(" ")
        return TEAM_WORDS.firstOrNull { (_, a) -> words.any { fuzzyTok(it, a) } }?.first
    }

    private fun compOf(t: String): String? = COMPS.firstOrNull { it.re.containsMatchIn(t) }?.key

    /** Qué evento pide [text]. Nombres de canal y charla normal no dan ninguno de los cuatro. */
    fun evQueryInfo(text: String): EvQueryInfo {
        val t = txt(text)
        val comp = compOf(t)
        val ufc = comp == "ufc"
        return EvQueryInfo(teamOf(t), if (ufc) null else comp, PELEA_RE.containsMatchIn(t), ufc)
    }

    /**
     * Palabras parecidas con una falta leve: misma inicial, al menos 4 letras, y a distancia de
     * edición 1, contando el cruce de dos letras como una.
     */
    fun fuzzyTok(a: String, b: String): Boolean {
        if (a == b) return true
        if (a.length < 4 || b.length < 4 || a[0] != b[0]) return false
        if (abs(a.length - b.length) > 1) return false
        val d = Array(a.length + 1) { IntArray(b.length + 1) }
        for (i in 0..a.length) d[i][0] = i
        for (j in 0..b.length) d[0][j] = j
        for (i in 1..a.length) for (j in 1..b.length) {
            val cost = if (a[i - 1] == b[j - 1]) 0 else 1
            d[i][j] = minOf(d[i - 1][j] + 1, d[i][j - 1] + 1, d[i - 1][j - 1] + cost)
            if (i > 1 && j > 1 && a[i - 1] == b[j - 2] && a[i - 2] == b[j - 1]) d[i][j] = minOf(d[i][j], d[i - 2][j - 2] + 1)
        }
        return d[a.length][b.length] <= 1
    }

    fun compLabel(comp: String): String = COMPS.firstOrNull { it.key == comp }?.label ?: comp
    fun teamLabel(team: String): String = TEAM_LABEL[team] ?: team

    /** Hora del Pacífico de Estados Unidos, "HH:mm". */
    fun fmtTime(ms: Long): String =
        SimpleDateFormat("HH:mm", Locale.US).apply { timeZone = TimeZone.getTimeZone(PACIFIC) }.format(ms)

    /** Inicio en ms de la hora al principio del nombre, en el día de hoy del Pacífico. */
    private fun startMsOf(name: String, nowMs: Long): Long? {
        val m = HOUR_RE.find(name) ?: return null
        var h = m.groupValues[1].toInt()
        val min = m.groupValues[2].toInt()
        val ampm = m.groupValues[3].uppercase()
        if (ampm == "PM" && h < 12) h += 12
        if (ampm == "AM" && h == 12) h = 0
        if (h > 23 || min > 59) return null
        val today = Instant.ofEpochMilli(nowMs).atZone(PACIFIC).toLocalDate()
        return today.atTime(LocalTime.of(h, min)).atZone(PACIFIC).toInstant().toEpochMilli()
    }

    /** Nombre sin hora, sin " = CADENA" y sin la competición delante: "Real Madrid vs Barcelona". */
    private fun bareName(name: String): String {
        val noTail = CARRIER_RE.replace(name.trim(), "")
        return COMP_PREFIX_RE.replaceFirst(HOUR_RE.replaceFirst(noTail, "").trim(), "").trim()
    }

    /**
     * Eventos de hoy desde los canales de eventos diarios (en su orden de prioridad): un fixture
     * por partido con sus canales como variantes, ordenados por hora de inicio.
     */
    fun buildFixtures(daily: List<AlbertLogic.AlbCh>, nowMs: Long): List<AlbFixture> {
        val groups = ArrayList<MutableList<AlbVariant>>()
        daily.forEachIndexed { pos, ch ->
            val carrier = CARRIER_RE.find(ch.name)?.groupValues?.get(1)?.trim() ?: ""
            val v = AlbVariant(ch, pos, carrier)
            val c = Channel(ch.streamId, ch.name, "", "")
            val g = groups.firstOrNull { ChannelOrg.evSameEvent(Channel(it[0].ch.streamId, it[0].ch.name, "", ""), c) }
            if (g != null) g.add(v) else groups.add(mutableListOf(v))
        }
        return groups.map { g ->
            val vs = g.sortedWith(VariantPosComparator())
            val first = vs[0].ch
            val bare = bareName(first.name)
            val vm = VS_RE.find(bare)
            val home = if (vm != null) bare.substring(0, vm.range.first).trim() else bare
            val away = if (vm != null) bare.substring(vm.range.last + 1).trim() else ""
            // La competición sale de los nombres (sin la cadena que los pasa) y de la categoría.
            val names = vs.joinToString(" | ", transform = VariantChannelName)
            val comp = compOf(txt(Regex("\\s+=[^|]*").replace(names, "") + " " + first.catName)) ?: ""
            val startMs = startMsOf(first.name, nowMs)
            val state = when {
                startMs == null -> "live"
                nowMs < startMs -> "future"
                nowMs < startMs + LIVE_MS -> "live"
                else -> "over"
            }
            val step = ChannelOrg.eventStep(first.name, first.catName, emptySet())
            AlbFixture(home, away, comp, state == "live", startMs?.let { fmtTime(it) } ?: "", startMs,
                ChannelOrg.evGroupKeyOf(Channel(first.streamId, first.name, "", "")), step >= 11, vs,
                if (away.isNotEmpty()) "$home vs $away" else home, state)
        }.sortedWith(StartMsComparator())
    }

    private fun stateRank(fx: AlbFixture): Int = when (fx.state) { "live" -> 0; "future" -> 1; else -> 2 }

    /** Lo más destacado de hoy: lo que no ha terminado, los grandes partidos y lo en vivo primero. */
    fun evSuggestions(fixtures: List<AlbFixture>): List<AlbFixture> =
        fixtures.filter { it.state == "live" || it.state == "future" }
            .sortedWith(compareBy<AlbFixture>({ !it.finazo }, { stateRank(it) }, { it.startMs ?: 0L }))
            .take(6)

    private val QUERY_STOP = setOf(
        "pon", "ponme", "ponlo", "ponla", "quiero", "ver", "mirar", "partido", "juego", "encuentro",
        "evento", "pelea", "hoy", "hora", "que", "juega", "del", "los", "las", "una", "por", "favor",
        "canal", "esta", "noche", "manana", "tarde", "contra", "quien", "pasa", "donde", "cuando",
    )

    /** Busca en los fixtures de hoy el evento que pide [query]. */
    fun evSearch(query: String, fixtures: List<AlbFixture>): EvResult {
        val info = evQueryInfo(query)
        fun sides(fx: AlbFixture) = listOf(txt(fx.home), txt(fx.away))
        val found: List<AlbFixture> = when {
            info.team != null -> fixtures.filter { fx ->
                sides(fx).any { teamOf(it) == info.team || it.contains(txt(teamLabel(info.team))) }
            }
            info.ufc -> {
                val ufc = fixtures.filter { it.comp == "ufc" }
                val box = fixtures.filter { it.comp == "boxeo" }
                if (ufc.isEmpty() && box.isNotEmpty()) return EvResult.Alt(box)
                ufc
            }
            info.comp != null -> fixtures.filter { it.comp == info.comp }
            else -> {
                // Sin equipo ni competición conocidos: las palabras de la frase contra los nombres.
                val words = txt(query).split(" ").filter { it.length >= 3 && it !in QUERY_STOP && !PELEA_RE.matches(it) }
                val byWords = if (words.isEmpty()) emptyList() else fixtures.filter { fx ->
                    val fw = txt(fx.label).split(" ")
                    words.any { w -> fw.any { it == w || fuzzyTok(w, it) } }
                }
                if (byWords.isEmpty() && info.pelea) fixtures.filter { it.comp == "ufc" || it.comp == "boxeo" } else byWords
            }
        }
        val sugg = evSuggestions(fixtures)
        if (found.isEmpty()) return EvResult.None(info, sugg)
        return EvResult.Match(found.sortedWith(compareBy<AlbFixture>({ stateRank(it) }, { it.startMs ?: 0L })), sugg)
    }

    /**
     * Señales del evento en el orden en que se prueban: las no rechazadas por este usuario
     * primero, por rechazos netos de todos (rechazos menos confirmaciones); las rechazadas al
     * final, en el orden en que se rechazaron.
     */
    fun orderVariants(fx: AlbFixture, rejected: List<String>, rejCounts: Map<String, Int>,
                      confCounts: Map<String, Int>): List<AlbVariant> {
        val rej = HashMap<String, Int>()
        rejected.forEachIndexed { i, id -> rej[id] = i }
        val cmp = VariantOrderComparison(rej, fx, rejCounts, confCounts)
        return fx.variants.mapIndexed { i, v -> v to i }.sortedWith(Comparator(cmp)).map { it.first }
    }

    /** El canal propio de la cadena en [pool]: primero los españoles, luego el nombre más corto. */
    fun carrierPick(carrier: String, pool: List<AlbertLogic.AlbCh>): AlbertLogic.AlbCh? {
        val c = txt(carrier)
        if (c.isEmpty()) return null
        return pool.filter { " ${txt(it.name)} ".contains(" $c ") }
            .sortedWith(NameLengthThenComparator(SpanishFirstComparator()))
            .firstOrNull()
    }

    /** Índice de la siguiente señal no rechazada después de [idx] (dando la vuelta); −1 si no queda. */
    fun nextIdx(ids: List<String>, rejected: List<String>, idx: Int): Int {
        for (k in 1 until ids.size) {
            val i = (idx + k) % ids.size
            if (ids[i] !in rejected) return i
        }
        return -1
    }

    private val REJECT_EXACT = setOf(
        "no", "no es", "incorrecto", "siguiente", "la siguiente", "el siguiente", "otra", "otra senal",
        "otro canal", "cambia", "cambialo", "cambiala", "no sale", "no era", "esta mal", "ese no es",
        "este no es", "ese no", "este no",
    )
    private val CONFIRM_EXACT = setOf(
        "correcto", "si", "si es", "si es ese", "si es este", "ese es", "este es", "es ese", "es este",
        "perfecto", "bien", "confirmo", "confirmado", "ese mismo", "si es el evento", "si es el partido",
        "es el evento", "es el partido", "si es correcto", "es correcto",
    )

    /** Frase escrita equivalente al botón «Evento Incorrecto». */
    fun isRejectionPhrase(text: String): Boolean {
        val n = txt(text)
        return n in REJECT_EXACT || n.contains("incorrecto") || n.startsWith("no es ")
    }

    /** Frase escrita equivalente al botón «Evento Correcto». */
    fun isConfirmPhrase(text: String): Boolean {
        val n = txt(text)
        if (isRejectionPhrase(text)) return false
        return n in CONFIRM_EXACT || n.contains("evento correcto")
    }
}
