package com.norleza.tv

import java.util.Locale

/**
 * Organización del catálogo IPTV.
 *
 *  1) Eventos por regla: categoría con EVENT / EVENTO / PPV / "SOLO EVENTOS",
 *     "TEAMS NBA…" o "DEPORTES DIARIOS VIP"; o nombre con "SOLO EVENTO",
 *     "EN EVENTO" o que empieza por "EVENTO(S)". Un evento es diario
 *     (cartelera) si su nombre lleva hora/fecha de partido.
 *
 *  2) Categoría propia: cada canal que no es evento entra a UNA sola.
 *        · regla por categoría de origen;
 *        · si no, regla por nombre del canal;
 *        · si no, su país (Countries);
 *        · si no, "Otros países" o "Variedades" según la región.
 *
 *  3) Dentro de una categoría propia, los canales españoles van primero.
 */
object ChannelOrg {
    const val OTROS_PAISES = "Otros países"

    /** Categorías temáticas, en orden de presentación. */
    val THEMATIC = listOf(
        "Noticias", "Deportes", "Farándula y Entretenimiento", "Infantil",
        "Música", "Cultura y Documentales", "Películas y Cine",
        "Series y Novelas", "Religión", "Radios", "Variedades",
    )

    /**
     * Substring match on the normalized category, so any category containing EVENT (EVENTO,
     * EVENTOS included) is an event category.
     */
    private val EVENT_CAT_RE = Regex("EVENT|EVENTO|PPV|SOLO EVENTOS")
    private val EVENT_NAME_RE = Regex("SOLO EVENTO|EN EVENTO", RegexOption.IGNORE_CASE)
    private val EVENT_NAME_START_RE = Regex("^\\s*EVENTOS?\\b", RegexOption.IGNORE_CASE)

    /** Reglas por CATEGORÍA de origen. */
    private val CAT_RULES: List<Pair<String, List<String>>> = listOf(
        "Adultos" to listOf("ADULTOS", "XXX"),
        "Radios" to listOf("RADIO"),
        "Noticias" to listOf("NOTICIAS", "NEWS"),
        "Religión" to listOf("RELIGIOS"),
        "Infantil" to listOf("INFANTIL", "KIDS", "ANIMADOS"),
        "Música" to listOf("MUSICA", "MUSIC"),
        "Cultura y Documentales" to listOf("CULTURALES", "DOCUMENT"),
        "Series y Novelas" to listOf("NOVELAS", "SERIES"),
        "Películas y Cine" to listOf("CINE", "PELICULAS", "CINEMA", "HBO", "HALLOWEEN"),
        "Deportes" to listOf(
            "DEPORTES", "SPORT", "ESPN", "FOX SPORTS", "DAZN", "UEFA", "LIBERTADORES",
            "PREM1ER", "LIG4", "D SP0RTS", "S K Y SPORTS", "TIGO SPORTS", "WWE",
        ),
        "Farándula y Entretenimiento" to listOf(
            "REALITYS", "ENTRETENIMIENTO", "ENTERTEIMENT", "ENTERTAINMENT",
            "TELEMUNDO", "UNIVISION", "PROGRAMAS LATINOS",
        ),
    )

    /** Reglas por NOMBRE de canal, si ninguna regla de categoría casa. */
    private val NAME_RULES: List<Pair<String, List<String>>> = listOf(
        "Adultos" to listOf("XXX", "PLAYBOY"),
        "Noticias" to listOf(
            "CNN", "NOTICIAS", "NEWS", "NTN24", "INFOBAE", "MILENIO", "EURONEWS",
            "FRANCE 24", "TELESUR", "C5N", "CRONICA TV", "BBC", "SKY NEWS",
            "FOX NEWS", "MSNBC", "BLOOMBERG", "VPI", "EVTV", "A24",
        ),
        "Deportes" to listOf(
            "ESPN", "FOX SPORTS", "BEIN", "DAZN", "TYC", "DIRECTV SPORTS",
            "DSPORTS", "SKY SPORT", "SPORT", "NBA TV", "NFL", "UFC", "WWE",
            "GOL", "WIN SPORTS", "TIGO SPORTS", "CLARO SPORTS", "AFIZZIONADOS",
            "PREMIER LEAGUE", "LALIGA",
        ),
        "Infantil" to listOf(
            "CARTOON", "NICK", "DISNEY", "BOOMERANG", "TOONCAST", "KIDS",
            "JUNIOR", "BABY", "ANIM", "POKEMON", "DISCOVERY KIDS",
        ),
        "Películas y Cine" to listOf(
            "HBO", "CINEMAX", "CINE", "MOVIE", "FILM", "TCM", "AMC", "PARAMOUNT",
            "SPACE", "TNT", "GOLDEN", "MULTIPREMIER", "STUDIO", "HALLMARK",
            "LIFETIME", "HORROR", "TERROR", "ISAT", "I SAT", "SYFY",
        ),
        "Series y Novelas" to listOf(
            "SONY", "AXN", "WARNER", "UNIVERSAL", "SERIES", "NOVELA", "PASIONES",
            "TLN", "FX",
        ),
        "Música" to listOf("MTV", "HTV", "VH1", "MUSIC", "MUSICA", "TELEHIT", "KARAOKE"),
        "Cultura y Documentales" to listOf(
            "DISCOVERY", "HISTORY", "NAT GEO", "NATIONAL GEOGRAPHIC", "ANIMAL PLANET",
            "INVESTIGATION", "FOOD", "TRAVEL", "CULTURA", "DOCUMENT", "SCIENCE",
            "SMITHSONIAN", "LOVE NATURE", "ODISEA",
        ),
        "Religión" to listOf("EWTN", "ENLACE", "TBN", "CRISTIAN", "DAYSTAR", "3ABN", "MARIA VISION", "FE TV"),
        "Farándula y Entretenimiento" to listOf(
            "REALITY", "FARANDULA", "GALAVISION", "LAS ESTRELLAS", "ESTRELLA TV",
        ),
    )

    /** Claves de región usadas por regionOf. */
    private val LATAM_KEYS = listOf(
        "MEXICO", "NICARAGUA", "GUATEMALA", "HONDURAS", "EL SALVADOR", "COSTA RICA",
        "PANAMA", "COLOMBIA", "VENEZUELA", "ECUADOR", "PERU", "BOLIVIA", "PARAGUAY",
        "URUGUAY", "CHILE", "ARGENTINA", "REP DOMINICANA", "DOMINICANA",
        "PUERTO RICO", "CUBA", "BRASIL", "CURAZAO", "OTROS PAISES DE AMERICA",
    )
    private val EUROPA_KEYS = listOf(
        "UNITED KINGDOM", "GERMANY", "FRANCE", "ITALY", "NETHERLANDS",
        "PORTUGAL", "RUMANIA", "OTROS PAISES DE EUROPA",
    )

    /** Mayúsculas, solo letras/dígitos/espacio, espacios únicos y recortado. */
    private fun norm(s: String?): String =
        (s ?: "").uppercase(Locale.ROOT)
            .replace(Regex("[^A-ZÁÉÍÓÚÜÑ0-9 ]+"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()

    /** Nombre de partido de cartelera: empieza por hora, u hora/fecha junto a "VS" o a otra marca. */
    private fun isCartelera(name: String): Boolean {
        val n = name.trim()
        // A name starting with H:MM is always cartelera, e.g. "21:00 Real Madrid vs Betis".
        if (Regex("^\\d{1,2}:\\d{2}\\b").containsMatchIn(n)) return true
        val hasTime = Regex("\\d{1,2}:\\d{2}\\s*(AM|PM)", RegexOption.IGNORE_CASE).containsMatchIn(n)
        val hasDate = Regex("\\b\\d{1,2}/\\d{1,2}\\b").containsMatchIn(n)
        val hasVs = Regex("\\bVS\\b", RegexOption.IGNORE_CASE).containsMatchIn(n)
        // "Madrid vs Betis 9:00 PM" → true (time + VS). "Final 12/05" → false (date alone). "12/05
        // Madrid vs Betis" → true.
        return (hasTime && hasVs) || (hasDate && (hasVs || hasTime))
    }

    // ─── Tipo de categoría ──────────────────────────────────────────────

    private fun regionOf(catName: String): String {
        val cn = norm(catName)
        if (cn.contains("USA") || cn.contains("UNITED STATES") || cn.contains("CANADA")) {
            return "EE. UU. y Canadá"
        }
        if (cn.contains("ESPAÑA") || cn.startsWith("ESPANA")) return "España"
        // Europe is tested before Latin America, and España before both, so the first region whose
        // key appears wins.
        if (EUROPA_KEYS.any { cn.contains(it) }) return "Europa"
        if (LATAM_KEYS.any { cn.contains(it) }) return "Latinoamérica y el Caribe"
        if (cn.contains("AFRICA") || cn.contains("ASIA") || cn.contains("OCEANIA")) {
            return "Resto del mundo"
        }
        return "Variedades"
    }

    // ─── Clasificación ──────────────────────────────────────────────────

    /**
     * A qué categoría pertenece el canal. Un canal entra a UNA sola.
     * Primero por categoría de origen, luego por nombre, luego su país
     * (Countries); si no, "Otros países" o "Variedades" según la región.
     */
    private fun ownCategoryOf(ch: Channel, catName: String): String {
        val cn = norm(catName)
        // Category keys are plain substrings and the first bucket in list order wins. "RADIO
        // NOTICIAS" becomes Radios, because Radios comes before Noticias.
        for ((bucket, keys) in CAT_RULES) {
            if (keys.any { cn.contains(it) }) return bucket
        }
        // The name is padded with spaces and each key is matched as " KEY ", so keys only match
        // whole words. "GOL" matches "CANAL GOL HD" but not "GOLDEN"; "NEWS" does not match
        // "NEWSMAX".
        val nn = " " + norm(ch.name) + " "
        for ((bucket, keys) in NAME_RULES) {
            if (keys.any { nn.contains(" $it ") }) return bucket
        }
        Countries.countryOfChannel(ch, catName)?.let { return it }
        // The region only decides between "Variedades" and "Otros países". A category with no
        // known region key ends in Variedades.
        return if (regionOf(catName) == "Variedades") "Variedades" else OTROS_PAISES
    }

    private val ES_CAT_RE =
        Regex("(ESPA|LATINO|LATAM|XICO|ARGENTIN|COLOMBIA|CHILE|PER(U|Ú)|VENEZUEL|ECUADOR|BOLIVIA|PARAGUAY|URUGUAY|CUBA|DOMINICANA|PUERTO RICO|PANAM|COSTA RICA|NICARAGUA|HONDURAS|GUATEMALA|SALVADOR|CENTROAMERICA|SUDAMERICA|CARIBE)")
    private val ES_NAME_RE =
        Regex("(ESPAÑOL|ESPANOL|CASTELLANO|LATINO|TELEMUNDO|UNIVISION|UNIMAS|GALAVISION|ESTRELLA TV|TUDN|ESPN DEPORTES|FOX DEPORTES|AZTECA)")
    /**
     * Prefix codes must be a whole first word of the normalized name. "MX: Azteca" → "MX AZTECA"
     * matches; "ESPN" does not, since P follows ES.
     */
    private val ES_PRE_RE =
        Regex("^(ES|MX|AR|CO|CL|PE|VE|EC|BO|PY|UY|CU|DO|PR|PA|CR|NI|HN|GT|SV)( |$)")

    /** True si el canal pertenece al universo español: su categoría es
     *  hispana, o su nombre lleva señales inequívocas. */
    private fun isSpanishChannel(ch: Channel, catName: String): Boolean {
        // A Spanish-speaking category alone is enough. The name is checked only when the category
        // does not match.
        if (ES_CAT_RE.containsMatchIn(norm(catName))) return true
        val nm = norm(ch.name)
        return ES_NAME_RE.containsMatchIn(nm) || ES_PRE_RE.containsMatchIn(nm)
    }

    /**
     * Misma clasificación cacheada por canal. El cache es estático a nivel
     * de proceso; se invalida solo si cambia la lista del catálogo (se
     * reemplaza orderedChannels al cargar).
     */
    private data class Cls(
        val isEvent: Boolean,
        val daily: Boolean,
        val own: String,
        val spanish: Boolean,
    )
    private var cacheFor: List<Channel>? = null
    private val cache = HashMap<Int, Cls>()

    private fun classify(ch: Channel): Cls {
        // The cache is reset only when AppData.orderedChannels is a different list instance
        // (identity, not equality). Loading a catalogue must therefore assign a new list; editing
        // the same list in place keeps the old classifications.
        if (cacheFor !== AppData.orderedChannels) {
            cache.clear()
            cacheFor = AppData.orderedChannels
        }
        // Entries are keyed by streamId, so two channels with the same streamId share one
        // classification, whichever was classified first.
        return cache[ch.streamId] ?: run {
            val catName = AppData.categories.firstOrNull { it.id == ch.categoryId }?.name ?: ""
            val cn = norm(catName)
            // Name patterns run on the raw name, which is why they are case-insensitive. Category
            // checks run on the normalized name.
            val evt = EVENT_CAT_RE.containsMatchIn(cn) ||
                cn.startsWith("TEAMS NBA") || cn == "DEPORTES DIARIOS VIP" ||
                EVENT_NAME_RE.containsMatchIn(ch.name) || EVENT_NAME_START_RE.containsMatchIn(ch.name)
            val cls = Cls(
                isEvent = evt,
                daily = isCartelera(ch.name) || cn == "DEPORTES DIARIOS VIP",
                // los eventos no tienen categoría propia
                own = if (evt) "" else ownCategoryOf(ch, catName),
                spanish = isSpanishChannel(ch, catName),
            )
            cache[ch.streamId] = cls
            cls
        }
    }

    fun isEvent(ch: Channel): Boolean = classify(ch).isEvent
    fun ownCategory(ch: Channel): String = classify(ch).own
    fun isSpanish(ch: Channel): Boolean = classify(ch).spanish

    /** Canales españoles primero, conservando el orden de cada grupo. */
    fun spanishFirst(list: List<Channel>): List<Channel> {
        // partition keeps the original order inside each group.
        val (es, rest) = list.partition { isSpanish(it) }
        return es + rest
    }

    fun normalChannels(): List<Channel> =
        AppData.orderedChannels.filter { !isEvent(it) && it.streamId !in AppData.deadIds }

    fun channelsOfOwnCategory(bucket: String): List<Channel> =
        spanishFirst(
            AppData.orderedChannels.filter {
                // Dead channels are filtered out before the Spanish-first reordering.
                !isEvent(it) && ownCategory(it) == bucket && it.streamId !in AppData.deadIds
            },
        )

    /** Taxonomía real: categorías temáticas presentes + países activos;
     *  "Otros países" y "Adultos" al final. */
    fun taxonomy(): List<String> {
        // Only live, non-event channels decide which buckets appear.
        val present = normalChannels().map { ownCategory(it) }.toHashSet()
        val out = THEMATIC.filter { it in present }.toMutableList()
        // Countries (and any other non-thematic bucket) go between the thematic list and the two
        // tail buckets, sorted by their normalizeSearchText key.
        out += present.filter { it !in THEMATIC && it != OTROS_PAISES && it != "Adultos" }
            .sortedBy { normalizeSearchText(it) }
        if (OTROS_PAISES in present) out += OTROS_PAISES
        if ("Adultos" in present) out += "Adultos"
        return out
    }

    // ─── Eventos: prioridad y agrupación por partido ────────────────────

    private val EV_RE_CHAMPIONS = Regex("CHAMPIONS|CAMPEONES|EVENTOS DISNEY|EVENTOS FOX ONE|\\bUCL\\b")
    private val EV_RE_MADRID = Regex("\\bREAL MADRID\\b")
    private val EV_RE_MADRID_GEN = Regex("\\bMADRID\\b")
    private val EV_RE_ATLETI = Regex("ATLETICO")
    private val EV_RE_BARCA = Regex("BARCELONA|\\bBARCA\\b")
    private val EV_RE_BARCA_SC = Regex("\\bBARCELONA SC\\b")
    private val EV_VS_RE = Regex("\\s+VS\\.?\\s+", RegexOption.IGNORE_CASE)
    private val EV_C_PREFIX_RE = Regex(
        "^(NHL|NBA|MLS SOCCER|MLS|UFC|NFL|TENIS)\\s*\\d*\\s*:\\s*(.+?)\\s*\\(",
        RegexOption.IGNORE_CASE,
    )
    private val EV_TIME_PREFIX_RE = Regex("^\\d{1,2}:\\d{2}\\s*(AM|PM)?\\s+", RegexOption.IGNORE_CASE)
    private val EV_RE_LALIGA = Regex("LALIGA|LA LIGA|LIGA ESPANOLA")
    private val EV_RE_PREMIER = Regex("PREMIER LEAGUE|LIGA INGLESA|\\bEPL\\b")
    private val EV_RE_BUNDESLIGA = Regex("BUNDESLIGA")
    private val EV_RE_LIGUE1 = Regex("LIGUE 1")
    private val EV_RE_PRIMEIRA = Regex("PRIMEIRA|LIGA PORTUGAL")
    private val EV_RE_EREDIVISIE = Regex("EREDIVISIE")
    private val EV_RE_LATAM = Regex(
        "LIGA MX|BRASILEIRAO|BRASILEIRA|LIGA ARGENTINA|LIGA PROFESIONAL|DIMAYOR|" +
            "BETPLAY|LIGAPRO|LIGA PRO|CAMPEONATO URUGUAYO|LIGA PERUANA|LIGA 1 PERU",
    )
    private val EV_RE_UFC = Regex("\\bUFC\\b")
    private val EV_RE_BOXEO = Regex("\\bBOXEO\\b|\\bBOX\\b")
    private val EV_RE_MISSU = Regex("MISS UNIVERSO|MISS UNIVERSE")
    private val EV_RE_PELEA = Regex("\\bUFC\\b|\\bBOXEO\\b|\\bBOX\\b|\\bMMA\\b|BKFC")
    private val EV_RE_LIGAS_GRANDES = Regex(
        "LALIGA|LA LIGA|PREMIER LEAGUE|BUNDESLIGA|SERIE A|LIGUE 1|LIGA MX|\\bMLS\\b|" +
            "EREDIVISIE|LIBERTADORES|SUDAMERICANA|EUROPA LEAGUE|CONFERENCE LEAGUE|" +
            "COPA DEL REY|FA CUP|DFB POKAL|MUNDIAL|ELIMINATORIAS|EUROCOPA",
    )
    private val EV_RE_FUTBOL = Regex(
        "SOCCER|\\bFUTBOL\\b|LALIGA|LA LIGA|PREMIER LEAGUE|BUNDESLIGA|SERIE A|" +
            "SERIE B|LIGUE 1|LIGA MX|DIMAYOR|\\bMLS\\b|MUNDIAL|LIBERTADORES|SUDAMERICANA|" +
            "EREDIVISIE|COPA DEL REY|COPA DE PORTUGAL|\\bCOPA\\b|EUROPA LEAGUE|" +
            "CONFERENCE LEAGUE|LEAGUE ONE|LEAGUE TWO|LIGA SAUDI|LIGAPRO|LIGA PRO|" +
            "PRIMERA DIVISION|PRIMERA NACIONAL|FA CUP|DFB POKAL|ELIMINATORIAS|EUROCOPA",
    )

    /** Normaliza: mayúsculas, sin acentos, solo A-Z 0-9 espacio, espacios únicos. */
    private fun evKey(s: String?): String {
        var x = (s ?: "").uppercase()
        // Accents are stripped before norm because norm keeps ÁÉÍÓÚÜÑ. Without this, "ATLÉTICO"
        // would not match ATLETICO and "ESPAÑOLA" would not match LIGA ESPANOLA.
        x = x.replace('Á', 'A').replace('É', 'E').replace('Í', 'I').replace('Ó', 'O')
            .replace('Ú', 'U').replace('Ü', 'U').replace('Ñ', 'N').replace('Ç', 'C')
        return norm(x)
    }

    private fun isEspnDeportesKey(nk: String): Boolean = nk.contains("ESPN DEPORTES")

    /** Prioridad de un evento por nombre y categoría. Madrid y Barça se
     *  detectan solo por el nombre. */
    fun eventPriority(name: String?, catName: String?): Int {
        val nk = evKey(name)
        val both = nk + " " + evKey(catName)
        // Champions and the leagues are matched against name plus category. Madrid, Barça, ESPN
        // Deportes and fights are matched against the name only.
        val champions = EV_RE_CHAMPIONS.containsMatchIn(both)
        val madrid = EV_RE_MADRID.containsMatchIn(nk) ||
            (EV_RE_MADRID_GEN.containsMatchIn(nk) && !EV_RE_ATLETI.containsMatchIn(nk))
        val barca = EV_RE_BARCA.containsMatchIn(nk)
        val futbol = champions || EV_RE_FUTBOL.containsMatchIn(both)

        if (champions && (madrid || barca)) return 110
        if (champions) return 105
        // LaLiga and Premier are checked before the Madrid/Barça rule. So "Real Madrid vs Getafe"
        // in a LaLiga category scores 100, not 90.
        if (EV_RE_LALIGA.containsMatchIn(both)) return 100
        if (EV_RE_PREMIER.containsMatchIn(both)) return 95
        if (madrid || barca) return 90
        if (isEspnDeportesKey(nk)) return 85
        if (EV_RE_LIGAS_GRANDES.containsMatchIn(both)) return 80
        if (futbol) return 70
        if (EV_RE_PELEA.containsMatchIn(nk)) return 60
        return 0
    }

    /** Lados del partido "X VS Y", normalizados con evKey.
     *  Sin "X VS Y" claro → null. */
    private fun evSides(name: String?): Pair<String, String>? {
        val raw = (name ?: "").trim()
        if (raw.isEmpty()) return null
        val text: String
        val m = EV_C_PREFIX_RE.find(raw)
        if (m == null) {
            val parts = raw.split("|").map { it.trim() }
            // Preferir el segmento con " VS "; si no hay, el primero sin hora.
            text = parts.firstOrNull { EV_VS_RE.containsMatchIn(it) }
                ?: EV_TIME_PREFIX_RE.replaceFirst(parts[0], "")
        } else {
            text = m.groupValues[2]
        }
        val vm = EV_VS_RE.find(text) ?: return null
        val left = evKey(text.substring(0, vm.range.first))
        // vm.range covers the whole separator including its spaces, so both sides come out without
        // the " VS " text.
        val right = evKey(text.substring(vm.range.last + 1))
        return left to right
    }

    /** Núcleo del equipo = última palabra útil. */
    private fun evCore(side: String): String =
        side.split(" ").filter { it.isNotEmpty() }.lastOrNull() ?: ""

    private fun evIsSCSide(side: String): Boolean =
        side == "BARCELONA SC" || side.endsWith(" BARCELONA SC")

    /** Núcleos de los rivales de Barcelona SC presentes en estos nombres. */
    private fun evSCRivals(names: List<String>): Set<String> {
        val out = HashSet<String>()
        for (n in names) {
            val sd = evSides(n) ?: continue
            val lados = listOf(sd.first, sd.second)
            for (i in 0..1) {
                if (evIsSCSide(lados[i])) {
                    val r = evCore(lados[1 - i])
                    if (r.isNotEmpty()) out.add(r)
                }
            }
        }
        return out
    }

    /** ¿Partido del Madrid o del Barça? Excluye Barcelona SC y los partidos
     *  de "Barcelona" cuyo rival también juega contra Barcelona SC. */
    fun evIsMB(name: String?, scRivals: Set<String>): Boolean {
        val nk = evKey(name)
        val madrid = EV_RE_MADRID.containsMatchIn(nk) ||
            (EV_RE_MADRID_GEN.containsMatchIn(nk) && !EV_RE_ATLETI.containsMatchIn(nk))
        if (madrid) return true
        if (!EV_RE_BARCA.containsMatchIn(nk) || EV_RE_BARCA_SC.containsMatchIn(nk)) return false
        val sd = evSides(name)
        if (sd != null) {
            val lados = listOf(sd.first, sd.second)
            for (i in 0..1) {
                if (EV_RE_BARCA.containsMatchIn(lados[i]) && !evIsSCSide(lados[i]) &&
                    evCore(lados[1 - i]) in scRivals
                ) return false
            }
        }
        return true
    }

    // ─── Clases competitivas ────────────────────────────────────────────

    /** ¿Partido del Barça (no Barcelona SC ni partidos contra sus rivales)? */
    fun evIsBarca(name: String?, scRivals: Set<String>): Boolean {
        val nk = evKey(name)
        if (!EV_RE_BARCA.containsMatchIn(nk) || EV_RE_BARCA_SC.containsMatchIn(nk)) return false
        // With no detectable "X VS Y", a name that mentions Barcelona (and not "BARCELONA SC")
        // still counts as Barça.
        val sd = evSides(name) ?: return true
        val lados = listOf(sd.first, sd.second)
        for (i in 0..1) {
            if (EV_RE_BARCA.containsMatchIn(lados[i]) && !evIsSCSide(lados[i]) &&
                evCore(lados[1 - i]) in scRivals
            ) return false
        }
        return true
    }

    /** ¿Es el partido del Madrid (no del Atlético)? Solo cuenta el nombre. */
    fun evIsMadrid(name: String?): Boolean {
        val nk = evKey(name)
        return EV_RE_MADRID.containsMatchIn(nk) ||
            (EV_RE_MADRID_GEN.containsMatchIn(nk) && !EV_RE_ATLETI.containsMatchIn(nk))
    }

    /** Posición jerárquica 1..13: Madrid=13, Barça=12, resto de
     *  clases 11..1; 0 = sin clase. */
    fun eventStep(name: String?, catName: String?, scRivals: Set<String>): Int {
        val nk = evKey(name)
        val both = nk + " " + evKey(catName)
        // Madrid is tested before Barça, so "Real Madrid vs Barcelona" gets 13, not 12.
        if (evIsMadrid(name)) return 13
        if (evIsBarca(name, scRivals)) return 12
        if (EV_RE_CHAMPIONS.containsMatchIn(both)) return 11
        if (EV_RE_LALIGA.containsMatchIn(both)) return 10
        if (EV_RE_PREMIER.containsMatchIn(both)) return 9
        if (EV_RE_BUNDESLIGA.containsMatchIn(both)) return 8
        if (EV_RE_LIGUE1.containsMatchIn(both)) return 7
        if (EV_RE_PRIMEIRA.containsMatchIn(both)) return 6
        if (EV_RE_EREDIVISIE.containsMatchIn(both)) return 5
        if (EV_RE_LATAM.containsMatchIn(both)) return 4
        if (EV_RE_UFC.containsMatchIn(nk)) return 3
        if (EV_RE_BOXEO.containsMatchIn(nk)) return 2
        if (EV_RE_MISSU.containsMatchIn(both)) return 1
        return 0
    }

    /** Prioridad de orden: con clase, la clase ×1000; sin clase, eventPriority. */
    private fun eventPriorityOf(ch: Channel, scRivals: Set<String>): Int {
        val cat = AppData.categories.firstOrNull { it.id == ch.categoryId }?.name ?: ""
        val s = eventStep(ch.name, cat, scRivals)
        // Any event with a class scores at least 1000 (step 1 × 1000), and eventPriority tops out
        // at 110. So a Miss Universo broadcast (1000) still sorts above a Champions match that has
        // no class.
        return if (s > 0) s * 1000 else eventPriority(ch.name, cat)
    }

    /** Evento diario (cartelera) o detectado en vivo por el probe. */
    fun isEventRowChannel(ch: Channel): Boolean =
        isEvent(ch) && (classify(ch).daily || ch.streamId in AppData.probedEventIds)

    // ─── Agrupación por PARTIDO ─────────────────────────────────────────
    // Dos canales son el mismo partido si tienen la misma clave de grupo o
    // si sus equipos son compatibles lado a lado (en cualquier orden).

    /** Palabras de competición o calidad que se recortan de los lados. */
    private val EV_COMP_LEAD = setOf(
        "LALIGA", "EA", "SPORTS", "SOCCER", "LES", "EPL", "EVENTO", "EVENTOS",
        "VIP", "HD", "FHD", "SD", "UHD",
    )
    /**
     * Drops everything from a spaced "=" to the end: "A vs B = ESPN" → "A vs B".
     */
    private val EV_EQ_TAIL_RE = Regex("\\s+=.*$")
    private val EV_DASH_RE = Regex("\\s+-\\s+")

    /** Lado limpio: sin palabras de EV_COMP_LEAD al principio ni al final
     *  (siempre queda al menos una palabra). */
    private fun evSideClean(side: String): String {
        val f = side.split(" ").filter { it.isNotEmpty() }.toMutableList()
        // At least one word always survives, so a side made only of "HD" stays "HD" rather than
        // becoming empty.
        while (f.size > 1 && f[0] in EV_COMP_LEAD) f.removeAt(0)
        while (f.size > 1 && f[f.size - 1] in EV_COMP_LEAD) f.removeAt(f.size - 1)
        return f.joinToString(" ")
    }

    /** Como evSides pero más generoso, para partir y agrupar por partido. */
    fun evSidesWide(name: String?): Pair<String, String>? {
        // Quita la cola desde " =" antes de partir.
        val clean = EV_EQ_TAIL_RE.replace((name ?: "").trim(), "")
        evSides(clean)?.let { return evSideClean(it.first) to evSideClean(it.second) }
        val t = EV_TIME_PREFIX_RE.replaceFirst(clean, "")
        // ix > 0 requires text before " - ", and +3 skips the separator. "20:00 Boca - River"
        // splits into BOCA and RIVER.
        val ix = t.indexOf(" - ")
        if (ix > 0) {
            val a = evSideClean(evKey(t.substring(0, ix)))
            val b = evSideClean(evKey(t.substring(ix + 3)))
            if (a.isNotEmpty() && b.isNotEmpty()) return a to b
        }
        return null
    }

    /** Clave canónica del partido: núcleos de los dos equipos ordenados.
     *  Sin lados detectables → clave por nombre normalizado. */
    fun evGroupKeyOf(ch: Channel): String {
        evSidesWide(ch.name)?.let {
            val a = evCore(it.first)
            val b = evCore(it.second)
            // The sides are sorted so both team orders give one key. "Real Madrid vs Barcelona"
            // and "Barcelona vs Real Madrid" both give "D:BARCELONA|MADRID".
            val s = listOf(a, b).sorted()
            return "D:${s[0]}|${s[1]}"
        }
        // The "D:" and "N:" prefixes keep a side-based key from ever equalling a name-based key.
        return "N:${evKey(ch.name)}"
    }

    /** ¿Comparten equipo estos lados? Iguales, uno prefijo o sufijo del
     *  otro por tokens, o todos los tokens del más corto presentes en el
     *  más largo. */
    private fun evTeamCompat(a: String, b: String): Boolean {
        if (a == b) return true
        if (evTeamCompatAffix(a, b) || evTeamCompatAffix(b, a)) return true
        val ta = a.split(" ").filter { it.isNotEmpty() }
        val tb = b.split(" ").filter { it.isNotEmpty() }
        val shortT = if (ta.size <= tb.size) ta else tb
        val longSet = (if (ta.size <= tb.size) tb else ta).toSet()
        // Word order and repeats are ignored: "CITY MANCHESTER" matches "MANCHESTER CITY FC".
        return shortT.isNotEmpty() && shortT.all { it in longSet }
    }

    /** ¿La secuencia de tokens de [shortT] es prefijo o sufijo estricto
     *  de [longT]? */
    private fun evTeamCompatAffix(shortT: String, longT: String): Boolean {
        val ts = shortT.split(" ").filter { it.isNotEmpty() }
        val tl = longT.split(" ").filter { it.isNotEmpty() }
        // Only strict affixes count. "UNITED" vs "MANCHESTER UNITED" is a suffix; two equal-length
        // sides never match here.
        if (ts.isEmpty() || ts.size >= tl.size) return false
        val pre = ts.indices.all { ts[it] == tl[it] }
        val suf = ts.indices.all { ts[it] == tl[tl.size - ts.size + it] }
        return pre || suf
    }

    fun evSameEvent(a: Channel, b: Channel): Boolean {
        // An equal group key is enough, even when no sides are detectable (same normalized name).
        if (evGroupKeyOf(a) == evGroupKeyOf(b)) return true
        val sa = evSidesWide(a.name) ?: return false
        val sb = evSidesWide(b.name) ?: return false
        // The teams may match in either orientation, so "A vs B" and "B vs A" pairs are the same
        // match.
        return (evTeamCompat(sa.first, sb.first) && evTeamCompat(sa.second, sb.second)) ||
            (evTeamCompat(sa.first, sb.second) && evTeamCompat(sa.second, sb.first))
    }

    /** Otras emisiones del mismo partido entre los eventos diarios. */
    fun evVariantsOf(ch: Channel): List<Channel> =
        dailyEventChannels().filter { it.streamId != ch.streamId && evSameEvent(ch, it) }

    /** Eventos diarios (cartelera) y detectados en vivo por el probe, vivos,
     *  por prioridad, estabilidad y orden del proveedor. */
    fun dailyEventChannels(): List<Channel> {
        val base = AppData.orderedChannels.filter {
            it.streamId !in AppData.deadIds && isEvent(it) &&
                (classify(it).daily || it.streamId in AppData.probedEventIds)
        }
        // Rivals come only from live daily or probed events, the same set that is being sorted.
        val scRivals = evSCRivals(base.map { it.name })
        // Ties on priority and stability fall back to the provider's position, kept through
        // withIndex.
        return base.withIndex()
            .sortedWith(
                compareByDescending<IndexedValue<Channel>> { eventPriorityOf(it.value, scRivals) }
                    .thenByDescending { AppData.stabilityOf(it.value.streamId) }
                    .thenBy { it.index },
            )
            .map { it.value }
    }

}
