/*
 * Turns a free-text channel request into a channel choice over a snapshot of the app's channels,
 * and classifies channels and phrases by theme and country. masterSnapshot builds the search
 * universe from AppData and ChannelOrg. resolveChannel walks that universe through successively
 * looser matching steps and returns at the first step that produces a match. The normalizers norm,
 * gNorm, gKeyOf and clsNorm canonicalize names so that variants of one channel share a key.
 * groupByKey then collapses results to one channel per key before Tune or Options is chosen. The
 * country tables and theme words are read-only lookups shared by countryOf, resolveChannel and
 * detectThemeCountry.
 */
package com.norleza.tv

import java.text.Normalizer

/**
 * Lógica pura del asistente "Albert":
 *  - resolución de canales a partir del texto del usuario,
 *  - detección de temas / países para comandos de parrilla,
 *  - universo de búsqueda (masterSnapshot / dailySnapshot). Sin voz ni UI Android.
 */
object AlbertLogic {

    /**
     * One searchable channel: own is ChannelOrg's own category label, and catName is the provider
     * category name, empty when the category id is unknown.
     */
    data class AlbCh(
        val streamId: Int, val name: String, val number: Int,
        val spanish: Boolean, val event: Boolean, val own: String, val catName: String
    )

    /**
     * Outcome of resolveChannel: no match, a short ranked list of distinct channels to choose
     * from, or a single channel to tune.
     */
    sealed class ResolveResult {
        object None : ResolveResult()
        data class Options(val list: List<AlbCh>) : ResolveResult()
        data class Tune(val ch: AlbCh) : ResolveResult()
    }

    /** Universo MAESTRO = los canales ordenados de la app, excluyendo los caídos (deadIds). */
    fun masterSnapshot(): List<AlbCh> {
        // Category names are looked up by id, and a channel whose categoryId has no entry gets an
        // empty catName.
        val catIdToName = AppData.categories.associate { it.id to it.name }
        return AppData.orderedChannels
            .filter { !AppData.deadIds.contains(it.streamId) }
            .map { ch ->
                AlbCh(ch.streamId, ch.name, ch.number, ChannelOrg.isSpanish(ch), ChannelOrg.isEvent(ch),
                    ChannelOrg.ownCategory(ch), catIdToName[ch.categoryId] ?: "")
            }
    }

    /** Eventos diarios = los canales de ChannelOrg.dailyEventChannels que están en el snapshot maestro. */
    fun dailySnapshot(): List<AlbCh> {
        // Indexing the master list by id drops daily event channels that are dead or absent, while
        // keeping the order in which ChannelOrg returns them.
        val byId = masterSnapshot().associateBy { it.streamId }
        return ChannelOrg.dailyEventChannels().mapNotNull { byId[it.streamId] }
    }

    /** Canonicador: minúsculas, NFD y sin marcas diacríticas. */
    fun norm(s: String?): String {
        // Lowercases first, then splits accented letters into a base letter plus a combining mark
        // so the mark can be stripped; punctuation and spacing are kept, e.g. "Canal Fútbol!"
        // becomes "canal futbol!".
        val nfd = Normalizer.normalize((s ?: "").lowercase(), Normalizer.Form.NFD)
        return nfd.replace(Regex("\\p{Mn}+"), "")
    }
    /** gNorm: NFD sin marcas, minúsculas, [^a-z0-9]+ → espacio, colapso. */
    fun gNorm(s: String?): String {
        // Unlike norm, every run of non-alphanumeric characters becomes one space, e.g. "TV-Azteca
        // (HD)" becomes "tv azteca hd".
        val nfd = Normalizer.normalize(s ?: "", Normalizer.Form.NFD)
        return nfd.replace(Regex("\\p{Mn}+"), "").lowercase()
            .replace(Regex("[^a-z0-9]+"), " ")
            .trim()
            .replace(Regex("\\s+"), " ")
    }
    /**
     * Leading tokens that gKeyOf strips repeatedly; "hd" is also in GUIDE_TAIL, so it is removed
     * at either end.
     */
    private val GUIDE_PREFIX = setOf("lat","latino","latam","usa","us","uk","es","mx","br","rd","tdt","vip","premium","2mb","4mb","hd")
    private val GUIDE_TAIL   = setOf("hd","fhd","uhd","sd","4k","hevc","720p","1080p","op","opc","op2","op3","op4","opc1","opc2","a","b","c","l")
    /** gKey: gNorm + quita prefijos y sufijos de calidad/país, y une los tokens. */
    fun gKeyOf(name: String): String {
        // Example: "LAT: ESPN 2 HD" gives the tokens lat, espn, 2 and hd; the prefix loop drops
        // lat, the tail loop drops hd, and the key is "espn2". A name made only of these tokens
        // yields an empty key.
        val toks = gNorm(name).split(" ").filter { it.isNotEmpty() }.toMutableList()
        while (toks.isNotEmpty() && toks.first() in GUIDE_PREFIX) toks.removeAt(0)
        while (toks.isNotEmpty() && toks.last() in GUIDE_TAIL) toks.removeAt(toks.size - 1)
        return toks.joinToString("")
    }

    /** Normalizador de clasificación: mayúsculas, solo letras/dígitos/espacios, espacios colapsados. */
    fun clsNorm(s: String?): String = (s ?: "").uppercase()
        .replace(Regex("[^A-ZÁÉÍÓÚÜÑ0-9 ]+"), " ").trim().replace(Regex("\\s+"), " ")

    /** Mapa categoría → país. El orden importa: primer "contains" gana. */
    private val PAISES_CAT = listOf(
        "ESPAÑA" to "España", "ESPANA" to "España", "MÉXICO" to "México", "PERÚ" to "Perú",
        "PANAMÁ" to "Panamá", "CANADÁ" to "Canadá", "UNITED STATES" to "Estados Unidos",
        "USA" to "Estados Unidos", "CANADA" to "Canadá", "UNITED KINGDOM" to "Reino Unido",
        "GERMANY" to "Alemania", "FRANCE" to "Francia", "ITALY" to "Italia",
        "NETHERLANDS" to "Países Bajos", "PORTUGAL" to "Portugal", "RUMANIA" to "Rumania",
        "MEXICO" to "México", "NICARAGUA" to "Nicaragua", "GUATEMALA" to "Guatemala",
        "HONDURAS" to "Honduras", "EL SALVADOR" to "El Salvador", "COSTA RICA" to "Costa Rica",
        "PANAMA" to "Panamá", "COLOMBIA" to "Colombia", "VENEZUELA" to "Venezuela",
        "ECUADOR" to "Ecuador", "PERU" to "Perú", "BOLIVIA" to "Bolivia",
        "PARAGUAY" to "Paraguay", "URUGUAY" to "Uruguay", "CHILE" to "Chile",
        "ARGENTINA" to "Argentina", "REP DOMINICANA" to "República Dominicana",
        "DOMINICANA" to "República Dominicana", "PUERTO RICO" to "Puerto Rico",
        "CUBA" to "Cuba", "BRASIL" to "Brasil", "CURAZAO" to "Curazao",
    )

    /**
     * Returns a display country for a provider category name by substring search on its clsNorm
     * form.
     */
    fun countryOfCat(catName: String): String {
        val cn = clsNorm(catName)
        // The first contains match wins, so a key must come before any shorter key it contains.
        // "ESPAÑA", "MÉXICO" and the other accented keys are listed because clsNorm keeps accents.
        for ((k, v) in PAISES_CAT) if (cn.contains(k)) return v
        return when {
            // A category with no listed country falls back to "Otros países" for the named regions
            // and to "Variedades" otherwise, which countryOf treats as no country.
            cn.contains("OTROS PAISES") || cn.contains("AFRICA") || cn.contains("ASIA") || cn.contains("OCEANIA") -> "Otros países"
            else -> "Variedades"
        }
    }

    /**
     * Keys are matched exactly against the clsNorm form of a name prefix, so short codes such as
     * "MX" or "CL" never match inside longer words.
     */
    private val PAISES_NOMBRE = mapOf(
        "US" to "Estados Unidos","USA" to "Estados Unidos","INDIA" to "India","CL" to "Chile",
        "CHILE" to "Chile","ES" to "España","SPAIN" to "España","BR" to "Brasil","RUSSIA" to "Rusia",
        "RUS" to "Rusia","AR" to "Argentina","ARG" to "Argentina","TURKEY" to "Turquía",
        "DO" to "República Dominicana","RD" to "República Dominicana","CANADA" to "Canadá",
        "INDONESIA" to "Indonesia","CO" to "Colombia","COL" to "Colombia","COLOMBIA" to "Colombia",
        "MX" to "México","MEXICO" to "México","PE" to "Perú","PERU" to "Perú",
        "COREA DEL SUR" to "Corea del Sur","GUATEMALA" to "Guatemala","GT" to "Guatemala","GUA" to "Guatemala",
        "PT" to "Portugal","HONDURAS" to "Honduras","EC" to "Ecuador","ECUADOR" to "Ecuador",
        "UK" to "Reino Unido","CR" to "Costa Rica","COSTA RICA" to "Costa Rica","GREECE" to "Grecia",
        "DE" to "Alemania","JAPON" to "Japón","IRAN" to "Irán","ROMANIA" to "Rumania",
        "HUNGARY" to "Hungría","VENEZUELA" to "Venezuela","VE" to "Venezuela","AUSTRIA" to "Austria",
        "IRAK" to "Irak","TAILANDIA" to "Tailandia","PUERTO RICO" to "Puerto Rico","EL SALVADOR" to "El Salvador",
        "PANAMA" to "Panamá","VIETNAM" to "Vietnam","URUGUAY" to "Uruguay","SWISS" to "Suiza",
        "UKRAINE" to "Ucrania","NIGERIA" to "Nigeria","ARABIA SAUDITA" to "Arabia Saudita",
        "FR" to "Francia","NL" to "Países Bajos","POLAND" to "Polonia","SERBIA" to "Serbia",
        "SLOVAKIA" to "Eslovaquia","CHINA" to "China","PAKISTAN" to "Pakistán","AUSTRALIA" to "Australia",
        "IT" to "Italia","CZECH" to "Chequia","MARRUECOS" to "Marruecos","BOLIVIA" to "Bolivia",
        "PARAGUAY" to "Paraguay","PY" to "Paraguay","ALBANIA" to "Albania","UZBEKISTAN" to "Uzbekistán",
        "BANGLADES" to "Bangladés","COSTA DE MARFIL" to "Costa de Marfil","BELGIUM" to "Bélgica",
        "ESTONIA" to "Estonia","BELARUS" to "Bielorrusia","EGIPTO" to "Egipto","EAU" to "Emiratos Árabes Unidos",
        "BULGARIA" to "Bulgaria","CROATIA" to "Croacia","SUDAFRICA" to "Sudáfrica","LUXEMBOURG" to "Luxemburgo",
        "HAITI" to "Haití","ARGELIA" to "Argelia","NUEVA ZELANDA" to "Nueva Zelanda","BOSNIA" to "Bosnia y Herzegovina",
        "CUBA" to "Cuba","FINLAND" to "Finlandia","SLOVENIA" to "Eslovenia","CAMERUN" to "Camerún",
        "IRELAND" to "Irlanda","AFGANISTAN" to "Afganistán","CW" to "Curazao","NICARAGUA" to "Nicaragua",
        "RD CONGO" to "RD del Congo","TAIWAN" to "Taiwán","SWEDEN" to "Suecia","FILIPINAS" to "Filipinas",
        "ISRAEL" to "Israel","SIRIA" to "Siria","DENMARK" to "Dinamarca","NORWAY" to "Noruega","UGANDA" to "Uganda",
        "BAHAMAS" to "Bahamas","BERMUDAS" to "Bermudas","KENIA" to "Kenia","GHANA" to "Ghana","ANDORRA" to "Andorra",
        "ICELAND" to "Islandia","LITHUANIA" to "Lituania","CURAZAO" to "Curazao","JAMAICA" to "Jamaica","ANGOLA" to "Angola",
    )
    /** País por el prefijo del nombre ("MX: ...", "US | ..."), si el separador está entre las posiciones 2 y 42. */
    fun countryOfName(name: String?): String {
        // i is the position of the first ':' or '|', and the bound 2..42 requires a prefix of at
        // least two characters. For example, "US | Fox" has i = 3, and the prefix "US " normalizes
        // to "US", which maps to Estados Unidos. With no separator, i is -1 and the result is
        // empty.
        val n = name ?: ""; val i = n.indexOfFirst { it == ':' || it == '|' }
        return if (i in 2..42) PAISES_NOMBRE[clsNorm(n.substring(0, i))] ?: "" else ""
    }
    /**
     * An own category outside the thematic and generic labels is taken as the country itself.
     * Otherwise the name prefix is tried, then the provider category, and "Variedades" or no match
     * yields an empty string.
     */
    fun countryOf(ch: AlbCh): String {
        if (ch.own.isEmpty()) return ""
        if (ch.own !in ChannelOrg.THEMATIC + listOf("Otros países", "Adultos", "Variedades")) return ch.own
        val c = countryOfName(ch.name).ifEmpty { countryOfCat(ch.catName) }
        return if (c.isEmpty() || c == "Variedades") "" else c
    }

    /**
     * Resuelve un texto de usuario a un canal: gKey exacta, subcadena, tokens exactos, tokens
     * fuzzy y por último tema + país. Devuelve Tune si queda una sola identidad, Options (hasta 6)
     * si quedan varias y None si no hay coincidencias.
     */
    fun resolveChannel(query: String, master: List<AlbCh>): ResolveResult {
        val q = query.trim()
        // An empty query or an empty universe cannot match anything.
        if (q.isEmpty() || master.isEmpty()) return ResolveResult.None
        // qn keeps stop words and is used for substring tests and scoring; core drops them and
        // drives the token, fuzzy and theme steps.
        val qn = norm(q)
        val qk = gKeyOf(q)
        val toks = qn.split(Regex("\\s+")).filter { it.isNotEmpty() }
        val core = toks.filter { it !in ALB_STOP }

        // PASO 2 — identidad NOMBRADA: gKey EXACTA.
        if (qk.isNotEmpty()) {
            // Every channel sharing the query's key counts as the same identity, so the
            // best-scored one is tuned directly even when several match.
            val ex = master.filter { keyOf(it) == qk }
            if (ex.isNotEmpty()) { bestOf(qn, ex)?.let { return ResolveResult.Tune(it) } }
        }
        // PASO 3 — subcadena del nombre normalizado o de su gKey.
        if (qn.length >= 3) {
            // Queries of fewer than three normalized characters skip this step. A channel matches
            // if its normalized name contains the whole query or its key contains the query key.
            val sub = master.filter { norm(it.name).contains(qn) || (qk.isNotEmpty() && keyOf(it).contains(qk)) }
            // Distinct keys, not channels, decide between Tune and Options: "ESPN HD" and "ESPN
            // SD" both have the key "espn" and still tune directly.
            val subKeys = groupByKey(sub)
            if (subKeys.size == 1) { bestOf(qn, sub)?.let { return ResolveResult.Tune(it) } }
            // Options lists one representative per key, ordered by rank and capped at six.
            if (subKeys.size > 1) return ResolveResult.Options(rank(qn, subKeys).take(6))
        }
        // PASO 4 — coincidencia EXACTA por tokens.
        if (core.isNotEmpty()) {
            // The name is padded with spaces so that a numeric token must match a whole word: "5"
            // matches "canal 5 hd" but not "canal 55". Other tokens only need to appear as
            // substrings.
            val tok = master.filter { ch ->
                val nn = " ${norm(ch.name)} "
                core.all { t -> if (t.all { it.isDigit() }) nn.contains(" $t ") else norm(ch.name).contains(t) }
            }
            val tokKeys = groupByKey(tok)
            if (tokKeys.size == 1) { bestOf(qn, tok)?.let { return ResolveResult.Tune(it) } }
            if (tokKeys.size > 1) return ResolveResult.Options(rank(qn, tokKeys).take(6))
        }
        // PASO 5a — FUZZY por tokens: los tokens numéricos deben aparecer exactos como palabra;
        // el resto basta con que coincida o se parezca (AlbertEvents.fuzzyTok) a alguna palabra del nombre.
        if (core.isNotEmpty()) {
            // Reached only when the exact token step found nothing; a non-numeric token may match
            // any name word that AlbertEvents.fuzzyTok accepts.
            val fz = master.filter { ch ->
                val words = norm(ch.name).split(Regex("\\s+")).filter { it.isNotEmpty() }
                val nn = " ${norm(ch.name)} "
                core.all { t ->
                    if (t.all { it.isDigit() }) nn.contains(" $t ")
                    else words.any { w -> w == t || AlbertEvents.fuzzyTok(t, w) }
                }
            }
            val fzKeys = groupByKey(fz)
            if (fzKeys.size == 1) { bestOf(qn, fz)?.let { return ResolveResult.Tune(it) } }
            if (fzKeys.size > 1) return ResolveResult.Options(rank(qn, fzKeys).take(6))
        }
        // PASO 5 — categoría + país. "abre canales de noticias de mexico".
        var theme: String? = null
        var country: String? = null
        val usedWords = HashSet<String>()
        // Every matching word is recorded, and a later theme in ALB_THEMES overwrites an earlier
        // one when the query holds words from both.
        for (th in ALB_THEMES) for (w in th.words) if (core.contains(w)) { theme = th.own; usedWords.add(w) }
        val joined = core.joinToString("")
        // Matching against the tokens joined without spaces finds multi-word countries. For
        // example, "noticias de costa rica" gives core noticias, costa and rica, joined as
        // "noticiascostarica", which contains "costarica".
        for ((k, v) in ALB_COUNTRIES) if (joined.contains(k)) country = v
        // A single token that is itself a country key overrides the joined match and is marked as
        // used.
        for (t in core) {
            val c = ALB_COUNTRIES[t]
            if (c != null) { country = c; usedWords.add(t) }
        }
        if (theme != null || country != null) {
            // Leftover words narrow the pool by name. In the Costa Rica example, costa and rica
            // are neither keys nor used words, so a channel's name must contain both; if that
            // leaves no channels, the unnarrowed pool is kept.
            val rest = core.filter { it !in usedWords && it !in ALB_COUNTRIES.keys }
            // A channel qualifies when its country matches after norm and, when a theme is set,
            // its own category equals the theme, its provider category contains it, or, for
            // Noticias, its name matches ALB_NEWS_NAME.
            val pool = master.filter { ch ->
                (country == null || norm(countryOf(ch)) == norm(country)) &&
                (theme == null || (ch.own == theme) || (theme == "Noticias" && ALB_NEWS_NAME.containsMatchIn(norm(ch.name))) || norm(ch.catName).contains(norm(theme)))
            }.let { list -> if (rest.isEmpty()) list else list.filter { ch -> rest.all { r -> norm(ch.name).contains(r) } }.ifEmpty { list } }
            val pKeys = groupByKey(pool)
            // With one key, the first pool channel in master order is tuned, without the bestOf
            // scoring used by the earlier steps.
            if (pKeys.size == 1) return ResolveResult.Tune(pKeys[0])
            if (pKeys.size > 1) return ResolveResult.Options(rank(qn, pKeys).take(6))
        }
        // Reached when no step matched, when step 5 found neither a theme nor a country, or when
        // its pool was empty.
        return ResolveResult.None
    }

    private fun keyOf(ch: AlbCh): String = gKeyOf(ch.name)
    /** Primer canal de cada gKey distinta, en orden. */
    private fun groupByKey(list: List<AlbCh>): List<AlbCh> = list.distinctBy { keyOf(it) }
    /**
     * An exact normalized name adds 8, Spanish adds 4 and non-event adds 2. An exact-name event
     * channel therefore scores 8 and beats a Spanish non-event channel at 6; the maximum is 14.
     */
    private fun score(qn: String, ch: AlbCh): Int =
        (if (norm(ch.name) == qn) 8 else 0) + (if (ch.spanish) 4 else 0) + (if (!ch.event) 2 else 0)
    /**
     * Returns the earliest channel in list order among those with the top score, and null only for
     * an empty list.
     */
    private fun bestOf(qn: String, list: List<AlbCh>): AlbCh? {
        val b = list.maxByOrNull { score(qn, it) } ?: return null
        return list.firstOrNull { score(qn, it) == score(qn, b) } ?: b
    }
    /**
     * Higher score comes first, and ties go to the lower channel number.
     */
    private fun rank(qn: String, list: List<AlbCh>): List<AlbCh> =
        list.sortedWith(compareByDescending<AlbCh> { score(qn, it) }.thenBy { it.number })

    // ── categoría + país ──
    private data class Theme(val own: String, val words: List<String>)
    /**
     * Words are compared with norm'd query tokens, so they are written in lowercase without
     * accents.
     */
    private val ALB_THEMES = listOf(
        Theme("Deportes", listOf("deporte", "deportes", "futbol", "football", "soccer", "baloncesto", "basquetbol", "basket", "tenis", "beisbol", "baseball", "boxeo", "ufc", "nfl", "nba", "mlb", "formula")),
        Theme("Noticias", listOf("noticia", "noticias", "noticiero", "noticieros", "informativo", "informativos", "actualidad")),
        Theme("Infantil", listOf("infantil", "infantiles", "ninos", "nino", "kids", "dibujos", "caricaturas", "animados")),
        Theme("Música", listOf("musica", "musical", "musicales", "conciertos")),
        Theme("Películas y Cine", listOf("peliculas", "pelicula", "cine")),
        Theme("Series y Novelas", listOf("series", "serie", "novelas", "novela", "telenovelas", "telenovela")),
        Theme("Cultura y Documentales", listOf("documental", "documentales", "cultura", "culturales", "historia", "naturaleza")),
        Theme("Religión", listOf("religion", "religiosos", "religiosa", "cristianos", "cristiano", "evangelicos", "catolicos", "iglesia", "iglesias")),
        Theme("Farándula y Entretenimiento", listOf("farandula", "entretenimiento", "espectaculos", "chismes")),
        Theme("Radios", listOf("radio", "radios")),
        Theme("Variedades", listOf("variedades", "variedad"))
    )
    /**
     * Keys have no spaces because they are matched against the joined tokens as well as single
     * tokens. When several keys are contained, the last one in insertion order wins.
     */
    private val ALB_COUNTRIES = mapOf(
        "mexico" to "México", "espana" to "España", "colombia" to "Colombia", "argentina" to "Argentina",
        "chile" to "Chile", "peru" to "Perú", "venezuela" to "Venezuela", "ecuador" to "Ecuador",
        "bolivia" to "Bolivia", "paraguay" to "Paraguay", "uruguay" to "Uruguay", "panama" to "Panamá",
        "costarica" to "Costa Rica", "nicaragua" to "Nicaragua", "honduras" to "Honduras",
        "guatemala" to "Guatemala", "elsalvador" to "El Salvador", "cuba" to "Cuba",
        "dominicana" to "República Dominicana", "republicadominicana" to "República Dominicana",
        "puertorico" to "Puerto Rico", "estadosunidos" to "Estados Unidos", "eeuu" to "Estados Unidos",
        "usa" to "Estados Unidos", "brasil" to "Brasil", "brazil" to "Brasil"
    )
    /**
     * Filler words removed before token, fuzzy and theme matching; they remain in qn.
     */
    private val ALB_STOP = setOf(
        "el", "la", "los", "las", "un", "una", "unos", "unas", "de", "del", "en", "al", "a", "con", "por",
        "favor", "canal", "canales", "pon", "ponme", "ponlo", "ponla", "quiero", "ver", "veo",
        "sintoniza", "sintonizar", "abre", "abrir", "pasame", "pasa", "ese", "esa", "eso", "otro", "otra",
        "mi", "me", "te", "se", "lo", "le", "les", "que", "y", "o", "tv", "elcanal"
    )
    /**
     * Name fragments that mark a channel as news when the Noticias theme is requested, matched
     * anywhere in the normalized name.
     */
    private val ALB_NEWS_NAME = Regex("(notic|foro|milenio|adn|imagen|teleformula|heraldo|unotv|nmas|informativ)")

    /**
     * Same theme and country detection as step 5 of resolveChannel, with either value returned as
     * null when absent; the last matching theme and the last matching country win.
     */
    fun detectThemeCountry(text: String): Pair<String?, String?> {
        val toks = norm(text).split(Regex("\\s+")).filter { it.isNotEmpty() && it !in ALB_STOP }
        var theme: String? = null; var country: String? = null
        for (th in ALB_THEMES) for (w in th.words) if (toks.contains(w)) { theme = th.own }
        val joined = toks.joinToString("")
        for ((k, v) in ALB_COUNTRIES) if (joined.contains(k)) country = v
        for (t in toks) ALB_COUNTRIES[t]?.let { country = it }
        return Pair(theme, country)
    }
}
