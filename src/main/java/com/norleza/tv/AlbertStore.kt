package com.norleza.tv

import android.content.Context
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Estado y persistencia local de Albert en la app de TV.
 *
 * Persistencia en SharedPreferences bajo claves `base_<email>` (o `base` sin
 * sesión o en modo demo), con los mapas guardados como JSON.
 */
object AlbertStore {

    // ── Conversación en curso ──
    val hist = ArrayList<Pair<String, String>>()
    val displayLog = ArrayList<Msg>()
    var convId = newConvId()
        private set
    var curMid = ""

    // True mientras el contexto de la conversación es una peli o serie;
    // resetConversation lo vuelve a false.
    @Volatile var vodContext = false

    var evCardShown = false

    // Sesión "ahora": las variantes en vivo del evento que se está viendo.
    var nowSession: Session? = null
        private set

    fun armSession(s: Session) { nowSession = s }

    /**
     * Cambia a la variante con ese id dentro de la sesión armada, añadiéndola al
     * final si aún no está. Devuelve false si no hay sesión armada.
     */
    fun hopTo(streamId: Int, name: String): Boolean {
        // Without an armed session nothing changes.
        val sess = nowSession ?: return false
        val sid = streamId.toString()
        // Ids are compared as strings, so streamId 42 matches a VariantRef with id "42".
        val ix = sess.variants.indexOfFirst { it.id == sid }
        if (ix >= 0) sess.idx = ix
        else { sess.variants = sess.variants + VariantRef(sid, name, ""); sess.idx = sess.variants.size - 1 }
        return true
    }
    fun disarmSession() { nowSession = null }

    /** Callback que registra el reproductor para que Albert lo mueva; recibe un Int. */
    var playerSkipHandler: ((Int) -> Unit)? = null

    // ── Conteos de votos por clave `fxKey|streamId` ──
    var rejCounts: Map<String, Int> = emptyMap()
        private set
    var confCounts: MutableMap<String, Int> = HashMap()
        private set

    /**
     * 5 × 60 × 1000 = 300000 ms; CLOSE_TEXT states the same 5 minutes.
     */
    const val IDLE_MS = 5 * 60 * 1000L
    var lastActivityMs = System.currentTimeMillis()

    // Texto del cierre por inactividad.
    const val CLOSE_TEXT =
        "Cerré esta conversación por inactividad (5 minutos sin mensajes). " +
        "Escríbeme de nuevo cuando quieras y empezamos otra."

    private const val PREFS = "albert_local"

    // ── Identificadores ──
    // 'c' / 'm' + base36(ts) + 10 caracteres al azar de [0-9a-z]
    fun newConvId(): String =
        "c" + System.currentTimeMillis().toString(36) +
            (1..10).map { "0123456789abcdefghijklmnopqrstuvwxyz".random() }.joinToString("")
    /**
     * Example: at 1000000 ms the prefix is "m" + "lfls", followed by 10 random characters from
     * [0-9a-z].
     */
    fun newMsgId(): String =
        "m" + System.currentTimeMillis().toString(36) +
            (1..10).map { "0123456789abcdefghijklmnopqrstuvwxyz".random() }.joinToString("")

    // ── Ciclo de vida de la charla ──
    fun touchActivity() { lastActivityMs = System.currentTimeMillis() }

    fun resetConversation() {
        displayLog.clear()
        hist.clear()
        // A new convId and an empty curMid mark the next message as the start of a fresh
        // conversation.
        convId = newConvId()
        curMid = ""
        // La sesión "ahora" NO se limpia aquí.
        vodContext = false
    }

    // Email en minúsculas de la sesión guardada; vacío sin sesión o en modo demo.
    private fun emailOf(context: Context): String =
        if (AppData.demoMode) ""
        else (SessionStore.load(context)?.email ?: "").lowercase()

    private fun key(base: String, context: Context): String {
        val e = emailOf(context)
        // Without an email (no session or demo mode) the bare base key is used, so those states
        // share one entry; switching account reads a different entry.
        return if (e.isEmpty()) base else "${base}_$e"
    }

    // ── Mapas persistidos { "fxKey": [streamId, ...] } en JSON ──
    private fun loadMap(context: Context, base: String): MutableMap<String, MutableList<String>> {
        // The key is recomputed on every call, so it follows the session at call time.
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(key(base, context), null) ?: return HashMap()
        // Any parse error yields an empty map, and the next save for this key then overwrites the
        // stored value.
        return try {
            val j = JSONObject(raw)
            val out = HashMap<String, MutableList<String>>()
            val it = j.keys()
            while (it.hasNext()) {
                val k = it.next()
                // Keys whose value is not an array are skipped.
                val arr = j.optJSONArray(k) ?: continue
                val list = ArrayList<String>()
                for (i in 0 until arr.length()) list.add(arr.getString(i))
                out[k] = list
            }
            out
        } catch (_: Exception) { HashMap() }
    }

    private fun saveMap(context: Context, base: String, map: Map<String, List<String>>) {
        val j = JSONObject()
        for ((k, v) in map) j.put(k, JSONArray(v))
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(key(base, context), j.toString()).apply()
    }

    // ── Lecturas individuales ──
    fun rejectedFor(context: Context, fxKey: String): List<String> =
        loadMap(context, "rager_albert_rechazos")[fxKey] ?: emptyList()

    fun addRejection(context: Context, fxKey: String, streamId: String) {
        val m = loadMap(context, "rager_albert_rechazos")
        val list = m.getOrPut(fxKey) { ArrayList() }
        // The list behaves as an insertion-ordered set: repeated votes for the same stream are
        // stored once.
        if (!list.contains(streamId)) list.add(streamId)
        saveMap(context, "rager_albert_rechazos", m)
    }

    fun confirmedFor(context: Context, fxKey: String): List<String> =
        loadMap(context, "rager_albert_confirmados")[fxKey] ?: emptyList()

    /** Confirmar también quita el streamId de los rechazos y suma uno al conteo local. */
    fun addConfirmation(context: Context, fxKey: String, streamId: String) {
        val cm = loadMap(context, "rager_albert_confirmados")
        val list = cm.getOrPut(fxKey) { ArrayList() }
        if (!list.contains(streamId)) list.add(streamId)
        saveMap(context, "rager_albert_confirmados", cm)

        // Confirming clears an earlier rejection of the same stream; the rejections map is
        // rewritten only when fxKey exists, and an emptied list stays stored as [].
        val rm = loadMap(context, "rager_albert_rechazos")
        rm[fxKey]?.let { it.remove(streamId); saveMap(context, "rager_albert_rechazos", rm) }

        synchronized(countLock) {
            val k = "$fxKey|$streamId"
            // confCounts is changed in place only while holding countLock.
            confCounts[k] = (confCounts[k] ?: 0) + 1
        }
    }

    fun removeConfirmation(context: Context, fxKey: String, streamId: String) {
        val cm = loadMap(context, "rager_albert_confirmados")
        cm[fxKey]?.let { it.remove(streamId); saveMap(context, "rager_albert_confirmados", cm) }
        synchronized(countLock) {
            val k = "$fxKey|$streamId"
            // Only keys already present are decremented, and never below 0; an absent key stays
            // absent.
            confCounts[k]?.let { confCounts[k] = maxOf(0, it - 1) }
        }
    }

    // ── Flag "no volver a avisar" (rager_albert_noaviso) ──
    fun noAviso(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(key("rager_albert_noaviso", context), null) == "1"

    /**
     * Stored as the string "1" and per account key; noAviso accepts only that exact value.
     */
    fun setNoAviso(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(key("rager_albert_noaviso", context), "1").apply()
    }

    // ── Conteos de votos: contadores locales y su carga desde el servidor ──
    private val countLock = Any()
    /**
     * Volatile so the waiting loop sees the background thread clear the flag.
     */
    @Volatile private var countsFetching = false
    private var countsAt = 0L

    fun bumpRejCount(fxKey: String, streamId: String) {
        synchronized(countLock) {
            val k = "$fxKey|$streamId"
            // Copy-on-write: rejCounts is never mutated, so a reader holding the old map keeps a
            // consistent snapshot.
            val m = HashMap(rejCounts)
            m[k] = (m[k] ?: 0) + 1
            rejCounts = m
        }
    }

    /**
     * Trae los conteos globales de votos como mucho una vez por minuto. [waitMs]
     * acota cuánto espera el llamador a que termine la carga; con 0 no espera.
     */
    fun fetchVoteCounts(waitMs: Long = 0) {
        // The one-minute throttle counts from the last successful fetch only; countsAt starts at
        // 0, so the first call always fetches, and after a failure the next call retries at once.
        if (System.currentTimeMillis() - countsAt < 60_000) return
        // While another fetch runs, the caller never starts a second one; it polls every 25 ms for
        // up to waitMs, then returns whether or not that fetch finished.
        if (countsFetching) {
            if (waitMs > 0) {
                val until = System.currentTimeMillis() + waitMs
                while (countsFetching && System.currentTimeMillis() < until) {
                    // An interrupt ends the wait immediately.
                    try { Thread.sleep(25) } catch (_: InterruptedException) { return }
                }
            }
            return
        }
        // Set before handing off to Bg so callers that arrive meanwhile take the waiting branch
        // above.
        countsFetching = true
        val done = CountDownLatch(1)
        Bg.run {
            try {
                val (rej, conf) = AlbertClient.getVoteCounts()
                // Both maps are replaced together under the lock; local bumps made since the last
                // fetch are dropped in favour of the server values. confCounts gets its own
                // HashMap because it is later mutated in place.
                synchronized(countLock) { rejCounts = rej; confCounts = HashMap(conf) }
                countsAt = System.currentTimeMillis()
            } catch (_: Exception) {
                // conteo no crítico: si falla se queda el último valor conocido
            } finally {
                // Cleared in finally so a failed fetch never leaves later calls stuck waiting.
                countsFetching = false
                done.countDown()
            }
        }
        // On timeout the fetch keeps running in the background and stores its result when it ends.
        if (waitMs > 0) try { done.await(waitMs, TimeUnit.MILLISECONDS) } catch (_: InterruptedException) {}
    }

    // ── Prompt del sistema: base de conocimiento + complementos de TV ──
    // La base se lee de assets (albert_kb.txt) y, si falla, se usa una frase
    // mínima. Siempre se le añaden MODO, MODO_EV y MODO_PELI, y el resultado
    // se guarda en caché.
    @Volatile private var systemCache: String? = null
    fun systemPrompt(context: Context): String {
        // The cache is never cleared, so the fallback sentence is also kept and a failed asset
        // read is not retried.
        systemCache?.let { return it }
        val kb = try {
            context.assets.open("albert_kb.txt").bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            "Eres Albert, el asistente de ayuda de Rager."
        }
        // MODO sends PONER_PELICULA to the section "below", so MODO_PELI must stay after MODO.
        val sys = kb + MODO + MODO_EV + MODO_PELI
        systemCache = sys
        return sys
    }

    private const val MODO =
        "\n\nMODO REPRODUCTOR (SOLO en esta página):\n" +
        "Estás dentro del reproductor web de Rager y el usuario puede pedirte que pongas un canal en vivo.\n" +
        "- Si el usuario te pide poner, ver, sintonizar o abrir un canal en vivo, o un tema o un país de canales (ejemplos: «pon ESPN Deportes», «quiero ver un canal de noticias de México», «pásame a deportes»), responde ÚNICAMENTE con esta línea y nada más, sin saludos ni explicaciones:\n" +
        "PONER_CANAL: <el canal, tema o país que pidió, con tus palabras>\n" +
        "- Si el usuario responde con el nombre de un canal después de que le ofreciste opciones, o elige una opción, usa la misma línea con ese nombre.\n" +
        "- Si solo pide una recomendación o información sobre canales SIN pedir que lo pongas, responde normal, sin esa línea.\n" +
        "- También puedes poner películas y series: para eso usa la línea PONER_PELICULA del apartado PELÍCULAS Y SERIES de más abajo, no esta.\n" +
        "- Nunca digas que ya pusiste un canal ni confirmes la reproducción: de ponerlo se encarga el reproductor cuando recibe tu línea.\n" +
        "- CONTRASTE CON LA GUÍA DE TV: si junto a la conversación llegan unos «DATOS DE LA GUÍA DE TV» que dicen qu\u00e9 canal est\u00e1 emitiendo a esta hora el programa o el evento que te piden poner, responde ÚNICAMENTE con la línea PONER_CANAL seguida de ESE canal, con el nombre tal como consta en los datos de la guía: ese canal manda sobre cualquier nombre genérico o de evento."

    private const val MODO_EV =
        "\nEVENTOS (SOLO en esta página):\n" +
        "- Si el usuario te pide ver el juego, el partido, el encuentro o la pelea de un equipo o de una competición (ejemplos: «ponme el juego del Real Madrid», «quiero ver el partido del Barcelona», «ponme la pelea de UFC», «ponme la Champions», «ponme la pelea de boxeo»), responde ÚNICAMENTE con esta línea y nada más, sin saludos ni explicaciones:\n" +
        "EVENTO: <el equipo, la competición o el evento que pidió, con tus palabras>\n" +
        "- Si pregunta por un evento SIN pedir que lo pongas (¿a qué hora juega el Madrid?, ¿juega hoy el Barcelona?, ¿quién pasa el partido del América?), responde ÚNICAMENTE con esta línea:\n" +
        "EVENTO_INFO: <el equipo o el evento>\n" +
        "- Si pide un canal por su nombre (ESPN Deportes, TUDN, un canal de noticias de México…), usa PONER_CANAL como hasta ahora: EVENTO es solo para equipos, competiciones y eventos deportivos concretos, no para nombres de canal.\n" +
        "- Nunca afirmes la hora de un partido ni qué canal lo pasa: de eso se encarga el reproductor cuando recibe tu línea, igual que con PONER_CANAL.\n" +
        "- Escribe el equipo o la competición TAL COMO lo dijo el usuario, con su apodo o su falta leve («Barsa», «Villareal», «el Atleti», «el Submarino»): el reproductor entiende esas formas igual que el nombre oficial; no lo sustituyas por otro equipo ni lo «corrijas» a un nombre distinto."

    // Complemento PELÍCULAS Y SERIES: en la app la línea PONER_PELICULA también
    // sirve para reproducir, y su ámbito es la app de Rager.
    private const val MODO_PELI =
        "\nPELÍCULAS Y SERIES (SOLO en esta app):\n" +
        "Estás dentro de la app de Rager, que SÍ es reproductor: aquí la línea PONER_PELICULA del apartado «PONER PELÍCULAS Y SERIES» de la base de conocimiento vale igual que en el reproductor web.\n" +
        "- Si el usuario te pide ver o poner una película o una serie concreta («ponme la película X», «quiero ver la serie Y», «pásame X»), responde ÚNICAMENTE con esta línea y nada más, sin saludos ni explicaciones:\n" +
        "PONER_PELICULA: <el título, con tus palabras o tal como conste en los datos del catálogo>\n" +
        "- Si le recomendaste películas o series (con los «DATOS DEL CATÁLOGO DE PELÍCULAS Y SERIES») y acepta («sí», «ponme esa», «la primera», «esa misma»), responde ÚNICAMENTE con la misma línea y el título aceptado, tal como consta en los datos.\n" +
        "- Si solo pide una recomendación SIN pedir que la pongas, responde normal recomendando desde los datos, sin esa línea.\n" +
        "- Nunca digas que ya la pusiste ni confirmes la reproducción: de ponerla se encarga la app cuando recibe tu línea. Si la app no la encuentra, ella misma se lo dirá.\n" +
        "- Esta línea es solo para películas y series del catálogo: para canales en vivo usa PONER_CANAL y para partidos o peleas, EVENTO.\n" +
        "- CLASIFICACIÓN: ante un «reproduce / pon / ponme X», reconoce primero qué es X: si es una película o una serie del catálogo, usa PONER_PELICULA aunque X también suene a canal; si es un canal en vivo, PONER_CANAL; si es un partido o una pelea, EVENTO."

    /**
     * Sesión de "ahora": el evento en curso, sus variantes en vivo y el índice
     * de la variante actual.
     */
    class Session(
        val fxKey: String,
        val label: String,
        val comp: String,
        val startMs: Long?,
        val carrier: String,
        var variants: List<VariantRef>,
        var idx: Int
    ) {
        /**
         * Null when idx is outside variants, for example with an empty list.
         */
        val current: VariantRef? get() = variants.getOrNull(idx)
    }

    /** Variante de un evento; el streamId viaja como String. */
    data class VariantRef(val id: String, val name: String, val carrier: String)

    // ── Mensajes del registro ──
    enum class Role { USER, ALBERT, SYS }
    data class Msg(val role: Role, val text: String)
}
