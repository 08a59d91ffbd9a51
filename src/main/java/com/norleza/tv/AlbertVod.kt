package com.norleza.tv

/**
 * Catalog matcher for Albert's voice commands.
 *
 * Resolves a spoken title to the best matching movie and/or series from the user's catalog.
 * Outcomes:
 *   - Play(movie)     → one movie matched
 *   - Open(series)    → one series matched
 *   - Options(list)   → several candidates
 *   - None            → nothing matched
 */
object AlbertVod {

    data class Entry(val isSeries: Boolean, val movie: VodItem?, val series: SeriesItem?, val score: Int) {
        val name get() = if (isSeries) series!!.name else movie!!.name
        val rating get() = if (isSeries) series!!.rating else movie!!.rating
    }

    sealed class Result {
        data class Play(val movie: VodItem) : Result()       // one movie matched
        data class Open(val series: SeriesItem) : Result()   // one series matched
        data class Options(val list: List<Entry>) : Result() // ambiguous → picker
        object None : Result()
    }

    private data class Query(val text: String, val year: Int)

    /** Normalized title used for matching and for grouping movie variants: without the year,
     *  bracketed tags, quality tags or punctuation ("Oppenheimer (2023) 4K" → "oppenheimer"). */
    fun titleNorm(name: String): String =
        AlbertLogic.norm(name.replace(Regex("(?i)\\s*[(\\[][^)\\]]*[)\\]]|\\s*\\b(19\\d{2}|20[0-2]\\d|4K|UHD|FHD|HD)\\b|\\s*[^\\p{L}\\p{N}\\s]+"), "")).trim()

    private fun parseQuery(raw: String): Query {
        val ym = Regex("\\b(19\\d{2}|20[0-2]\\d)\\b").find(raw)
        val year = ym?.value?.toIntOrNull() ?: 0
        var q = AlbertLogic.norm(raw.replace(Regex("\\s*[^\\p{L}\\p{N}\\s]+"), ""))
        if (year > 0) q = q.replace(Regex("\\s*\\b" + year + "\\b"), "").trim()
        return Query(q, year)
    }

    private fun tokenMatch(q: String, t: String): Boolean {
        if (q.isEmpty() || t.isEmpty()) return false
        val tt = t.split(' ')
        return q.split(' ').all { w -> tt.any { it == w || (w.length >= 3 && it.startsWith(w)) } }
    }

    /** Relevance 0..100, or -1 for no match. Year must agree when both the query and entry carry one. */
    private fun scoreOf(q: Query, tRaw: String, year: Int): Int {
        val t = titleNorm(tRaw)
        if (q.text.isEmpty() || t.isEmpty()) return -1
        if (q.year > 0 && year > 0 && q.year != year) return -1
        return when {
            t == q.text -> 100
            t.startsWith(q.text) -> 60
            q.text.startsWith(t) && t.length >= 4 -> 55
            tokenMatch(q.text, t) -> 40
            t.contains(q.text) || q.text.contains(t) -> 30
            else -> -1
        }
    }

    fun resolve(query: String, movies: List<VodItem>, series: List<SeriesItem>): Result {
        val full = resolveRaw(query, movies, series)
        // When the whole command gives no single match, retry with only the leading part of it;
        // the shorter query is only used if it resolves to a single movie or series.
        if (full is Result.Play || full is Result.Open) return full
        val head = query.split(Regex("[,;:(\\[]| - ")).first().trim()
        if (head.isNotEmpty() && head != query.trim()) {
            val hr = resolveRaw(head, movies, series)
            if (hr is Result.Play || hr is Result.Open) return hr
        }
        return full
    }

    private fun resolveRaw(query: String, movies: List<VodItem>, series: List<SeriesItem>): Result {
        val q = parseQuery(query)
        if (q.text.isEmpty()) return Result.None

        // Movies grouped by normalized title + year: when one title has several copies, keep a
        // single entry — the preferred extension first, then the higher rating.
        val groups = LinkedHashMap<String, VodItem>()
        val gScore = HashMap<String, Int>()
        for (mv in movies) {
            val s = scoreOf(q, mv.name, mv.year)
            if (s < 0) continue
            val key = titleNorm(mv.name) + "|" + mv.year
            val cur = groups[key]
            val better = when {
                cur == null -> true
                mv.extension.equals("", true) && !cur.extension.equals("", true) -> true
                mv.extension.equals("", true) == cur.extension.equals("", true) -> mv.rating > cur.rating
                else -> false
            }
            if (better) { groups[key] = mv; gScore[key] = s }
        }
        val cands = groups.map { (k, mv) -> Entry(false, mv, null, gScore[k] ?: 0) }.toMutableList()

        for (sr in series) {
            val s = scoreOf(q, sr.name, sr.year)
            if (s >= 0) cands.add(Entry(true, null, sr, s))
        }
        if (cands.isEmpty()) return Result.None

        val ranked = cands.sortedWith(compareByDescending<Entry> { it.score }.thenByDescending { it.rating })
        val top = ranked[0]
        // Confident single hit (exact/prefix) with a clear lead over the runner-up → act, don't ask.
        if (top.score >= 55 && (ranked.size == 1 || ranked[1].score < top.score)) {
            return if (top.isSeries) Result.Open(top.series!!) else Result.Play(top.movie!!)
        }
        val opts = ranked.filter { it.score >= 40 }.take(5)
        return if (opts.isEmpty()) Result.None else Result.Options(opts)
    }

    // ---- Intent detection -----------------------------

    /**
     * True when the utterance is a movie/series request: an explicit noun, or a genre together
     * with a request word.
     */
    fun esPeli(text: String): Boolean {
        val n = AlbertLogic.norm(text)
        val toks = n.split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }
        if (toks.any { it in NOUNS }) return true
        val hasGenre = toks.any { it in GENRES } || "ciencia ficcion" in n
        val hasIntent = toks.any { it in INTENT }
        return hasGenre && hasIntent
    }

    /**
     * True when the utterance is a short confirmation that picks one of the offered results.
     */
    fun esAceptacion(text: String): Boolean {
        val n = AlbertLogic.norm(text).trim().trimEnd('.', ',', '!', '?').trim()
        if (n in ACCEPT_EXACT) return true
        if (n.startsWith("ponme esa") || n.startsWith("pon esa")) return true
        // Only short replies count as a pick; longer ones are treated as titles.
        val words = n.split(' ').filter { it.isNotEmpty() }
        return words.size <= 3 && (n.contains("esa") || n.contains("primera") || n.contains("segunda") || n.contains("tercera"))
    }

    private val NOUNS = setOf(
        "pelicula", "peliculas", "peli", "pelis", "serie", "series",
        "film", "films", "filme", "movie", "movies", "cine"
    )

    private val GENRES = setOf(
        "accion", "aventura", "aventuras", "terror", "horror", "comedia", "comedias", "drama", "dramas",
        "romance", "suspenso", "thriller", "misterio", "crimen", "fantasia", "documental", "documentales",
        "western", "anime", "musical", "belica", "belicas", "guerra", "infantil", "infantiles",
        "familiar", "familiares", "miedo", "risa"
    )

    private val INTENT = setOf(
        "quiero", "recomiendame", "recomienda", "recomendacion", "busca", "buscame", "ponme", "",
        "pasame", "sugiere", "sugiereme", "alguna", "algun", "algo", "", "", "", "mirar", "para",
        "", "tienes", "buena", "bueno", "buenas", "reciente", "recientes", "nueva", "nuevo",
        "estreno", "estrenos"
    )

    private val ACCEPT_EXACT = setOf(
        "ponla", "ponlo", "ponlas", "ponlos", "",
        "reproducela", "reproducirla", "", "esa misma",
        "la primera", "la segunda", "la tercera", "la ultima", "", "", "dale", "", "", ""
    )
}
