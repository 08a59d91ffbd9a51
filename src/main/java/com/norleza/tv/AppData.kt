package com.norleza.tv

import android.content.Context
import java.net.URL
import org.json.JSONObject

/** Slot de datos en RAM para la sesión: una vez descargado el catálogo,
 *  todo vive aquí. Live TV + VOD (películas/series). */
object AppData {
    var client: XtreamClient? = null
    var userInfo: UserInfo? = null

    // Live TV ordenado (navegación de canales).
    var categories: List<Category> = emptyList()
    var orderedChannels: List<Channel> = emptyList()

    // Ids de eventos que el backend ya dio por resueltos.
    // Vacío si aún no llega o no hay eventos.
    var probedEventIds: Set<Int> = emptySet()

    // Lista negra de servidor: canales que el backend marcó inactivos.
    var deadIds: Set<Int> = emptySet()

    // Puntaje de estabilidad por canal, medido por el backend
    // (mayor = más estable).
    var stabilityScores: Map<Int, Int> = emptyMap()

    // Canales en vivo que reporta el relay; se muestran primero.
    var directLiveIds: Set<Int> = emptySet()
    // Películas que reporta el relay; se muestran primero.
    var directVodIds: Set<Int> = emptySet()
    // True una vez que la consulta de directos terminó bien.
    private var directosLoaded: Boolean = false

    /** Puntaje de estabilidad de un canal. Default 700 para canales
        que aún no tienen medición. */
    fun stabilityOf(streamId: Int): Int = stabilityScores[streamId] ?: 700

    /** Descarga una sola vez los ids directos (live y VOD) desde el relay.
        Los callbacks corren en UI sólo si los conjuntos cambiaron. */
    fun fetchDirectos(onArrive: () -> Unit = {}) {
        // Demo mode never asks the relay. Once a load has succeeded, later calls return without
        // queueing their callback.
        if (demoMode) return; if (directosLoaded) return
        // The callback is queued before the requested check, so callers arriving while the request
        // runs join the same queue. A failed request clears directosRequested, so the next call
        // asks again.
        synchronized(directosCallbacks) { directosCallbacks.add(onArrive) }; if (directosRequested) return; directosRequested = true
        Bg.run {
            try {
                val j = JSONObject(URL("https://relay.example/directos.json").readText())
                val live = j.optJSONArray("live"); val vod = j.optJSONArray("vod")
                val setL = HashSet<Int>(); if (live != null) for (i in 0 until live.length()) setL.add(live.getInt(i))
                val setV = HashSet<Int>(); if (vod != null) for (i in 0 until vod.length()) setV.add(vod.getInt(i))
                val changed = (setL != directLiveIds) || (setV != directVodIds)
                directLiveIds = setL
                directVodIds = setV
                directosLoaded = true
                // Copy the queue and empty it under the lock, so the callbacks run outside the
                // lock.
                val cbs = synchronized(directosCallbacks) { val c = ArrayList(directosCallbacks); directosCallbacks.clear(); c }
                // Waiters run only when a set differs from the previous one. If the first reply
                // holds two empty lists, nothing changes and the queued callbacks are dropped
                // without running.
                if (changed) Bg.ui { cbs.forEach { it() } }
            } catch (_: Exception) { synchronized(directosCallbacks) { directosCallbacks.clear(); directosRequested = false } }
        }
    }

    /** Expone primero lo que el relay reporta vivo — ESTABLE primero (score alto
        arriba) —, después el resto en su orden original. */
    fun directFirstChannels(list: List<Channel>): List<Channel> {
        // With no direct ids, or fewer than two items, the same list instance is returned
        // unsorted.
        if (directLiveIds.isEmpty() || list.size < 2) return list
        // The sort is stable, so channels with equal scores keep their original order. Unmeasured
        // channels count as 700.
        val live = list.filter { it.streamId in directLiveIds }.sortedByDescending { stabilityOf(it.streamId) }
        val rest = list.filter { it.streamId !in directLiveIds }
        return live + rest
    }
    fun directFirstMovies(list: List<VodItem>): List<VodItem> {
        if (directVodIds.isEmpty() || list.size < 2) return list
        val dir = list.filter { it.streamId in directVodIds }
        val rest = list.filter { it.streamId !in directVodIds }
        return dir + rest
    }

    // VOD (películas por categoría + todas las series).
    var vodCategories: List<Category> = emptyList()
    var vodMovies: List<VodItem> = emptyList()
    var seriesCategories: List<Category> = emptyList()
    var seriesAll: List<SeriesItem> = emptyList()
    // VOD/series que el backend marcó muertos; se filtran del catálogo.
    var deadVodIds: Set<Int> = emptySet()
    var deadSeriesIds: Set<Int> = emptySet()
    private var deadVodRequested = false

    /** Pide una vez la lista negra de VOD/series muertos y excluye esos
        ítems del catálogo. Skip en modo demo. */
    fun fetchDeadVod() {
        if (deadVodRequested || demoMode) return
        deadVodRequested = true
        Bg.run {
            try {
                val j = JSONObject(URL("https://relay.example/peliculas-muertos.json").readText())
                val pm = j.optJSONArray("peliculas"); val ps = j.optJSONArray("series")
                val setM = HashSet<Int>(); if (pm != null) for (i in 0 until pm.length()) setM.add(pm.getInt(i))
                val setS = HashSet<Int>(); if (ps != null) for (i in 0 until ps.length()) setS.add(ps.getInt(i))
                deadVodIds = setM; deadSeriesIds = setS
                // Si ya se cargó el catálogo, filtrar muertos al vuelo.
                if (vodMovies.isNotEmpty()) vodMovies = vodMovies.filter { it.streamId !in setM }
                if (seriesAll.isNotEmpty()) seriesAll = seriesAll.filter { it.seriesId !in setS }
            } catch (_: Exception) { deadVodRequested = false }
        }
    }
    /** Perfil activo en esta sesión. */
    var activeProfile: UserProfile? = null

    /** Modo DEMO: catálogo local simulado, sin red hacia el panel. */
    var demoMode: Boolean = false
    var demoStreamUrls: Map<Int, String> = emptyMap()

    /** Cliente del panel; si aún no existe se crea desde la sesión guardada. */
    fun panelClient(context: Context): XtreamClient? {
        client?.let { return it }
        // Returns null when there is no saved session, and no client is cached.
        val s = SessionStore.load(context) ?: return null
        return XtreamClient(s.token).also { client = it }
    }

    /** Canales de una categoría, en el orden numerado. */
    fun channelsOfCategory(categoryId: String): List<Channel> =
        orderedChannels.filter { it.categoryId == categoryId }

    // Cola de callbacks: los pedidos que llegan durante una carga en curso se
    // encolan en vez de iniciar OTRA descarga paralela.
    private val liveLoadCallbacks = ArrayList<(Boolean) -> Unit>()
    private var liveLoadInFlight = false

    /** Carga el catálogo Live si aún no está (cache offline primero, si no, red). */
    fun ensureLiveCatalog(context: Context, onDone: (Boolean) -> Unit) {
        // This fast path calls onDone on the caller's thread. The other paths deliver through
        // Bg.ui.
        if (orderedChannels.isNotEmpty()) { onDone(true); return }
        if (demoMode) {
            val cats = DemoData.categories()
            val chans = DemoData.channels()
            demoStreamUrls = DemoData.streamUrls(chans)
            categories = NumberingStore.orderedCategories(cats, chans)
            orderedChannels = NumberingStore.assignNumbersInMemory(cats, chans)
            // Demo numbering is in memory only. It uses no queue, cache or network.
            onDone(orderedChannels.isNotEmpty()); return
        }
        synchronized(liveLoadCallbacks) {
            liveLoadCallbacks.add(onDone)
            // Only the first caller starts a load. Later callers are served when that load
            // finishes.
            if (liveLoadInFlight) return // dueño en curso avisará a todos
            liveLoadInFlight = true
        }
        // The background work keeps only the application context, not the caller's Context, which
        // may be an Activity.
        val appCtx = context.applicationContext
        Bg.run {
            // Cache offline primero, sin tocar la red.
            CatalogCache.load(appCtx)?.let { (cats, chans) ->
                categories = NumberingStore.orderedCategories(cats, chans)
                orderedChannels = NumberingStore.assignNumbers(appCtx, cats, chans)
                // An empty numbered result from the cache falls through to the network path.
                if (orderedChannels.isNotEmpty()) {
                    // inFlight is released before dispatch. Any later call finds orderedChannels
                    // filled and takes the fast path.
                    val cbs = synchronized(liveLoadCallbacks) { liveLoadInFlight = false; ArrayList(liveLoadCallbacks).also { liveLoadCallbacks.clear() } }
                    Bg.ui { cbs.forEach { it(true) } }
                    // Revalida en segundo plano sin bloquear a los esperando.
                    refreshLiveCatalog(appCtx)
                    return@run
                }
            }
            var ok = false
            try {
                val c = panelClient(appCtx)
                if (c != null) {
                    val cats = c.getLiveCategories()
                    val chans = c.getLiveStreams()
                    if (chans.isNotEmpty()) {
                        categories = NumberingStore.orderedCategories(cats, chans)
                        orderedChannels = NumberingStore.assignNumbers(appCtx, cats, chans)
                        ok = orderedChannels.isNotEmpty()
                        if (ok) {
                            // The cache is written only when numbering produced channels, so an
                            // empty catalog is never persisted.
                            CatalogCache.save(appCtx, cats, chans)
                        }
                    }
                }
            } catch (_: Exception) { ok = false }
            // The feeds load before the callbacks are dispatched, so waiters see them but also
            // wait for three extra requests.
            if (ok) loadAuxFeeds() // primera visita (sin caché): feeds junto con el catálogo
            val cbs = synchronized(liveLoadCallbacks) { liveLoadInFlight = false; ArrayList(liveLoadCallbacks).also { liveLoadCallbacks.clear() } }
            Bg.ui { cbs.forEach { it(ok) } }
        }
    }

    // Cola de callbacks VOD: colapsa cargas concurrentes de VOD en una sola.
    private val vodLoadCallbacks = ArrayList<(Boolean) -> Unit>()
    private var vodLoadInFlight = false

    /** Carga catálogo VOD (películas + series) si aún no está. Colapsa cargas
        concurrentes a una sola (ver vodLoadInFlight). */
    fun ensureVodCatalog(context: Context, onDone: (Boolean) -> Unit) {
        // Both lists must be non-empty to skip loading. If either is empty, each call goes back to
        // the panel.
        if (vodMovies.isNotEmpty() && seriesAll.isNotEmpty()) { onDone(true); return }
        if (demoMode) {
            if (vodCategories.isEmpty()) vodCategories = DemoData.vodCategories()
            if (vodMovies.isEmpty()) vodMovies = DemoData.movies()
            if (seriesCategories.isEmpty()) seriesCategories = DemoData.seriesCategories()
            if (seriesAll.isEmpty()) seriesAll = DemoData.series()
            onDone(vodMovies.isNotEmpty() || seriesAll.isNotEmpty()); return
        }
        synchronized(vodLoadCallbacks) {
            vodLoadCallbacks.add(onDone)
            if (vodLoadInFlight) return // el dueño en curso avisará a todos
            vodLoadInFlight = true
        }
        val appCtx = context.applicationContext
        Bg.run {
            var ok = false
            try {
                val c = panelClient(appCtx)
                if (c != null) {
                    // Only empty fields are filled, so data loaded earlier is kept and not
                    // replaced.
                    if (vodCategories.isEmpty()) vodCategories = c.getVodCategories()
                    if (vodMovies.isEmpty()) vodMovies = c.getVodStreams()
                    if (seriesCategories.isEmpty()) seriesCategories = c.getSeriesCategories()
                    if (seriesAll.isEmpty()) seriesAll = c.getSeries()
                    // Success needs only one of movies or series.
                    ok = vodMovies.isNotEmpty() || seriesAll.isNotEmpty()
                }
            } catch (_: Exception) {}
            val cbs = synchronized(vodLoadCallbacks) { vodLoadInFlight = false; ArrayList(vodLoadCallbacks).also { vodLoadCallbacks.clear() } }
            Bg.ui { cbs.forEach { it(ok) } }
        }
    }

    /** Feeds chicos de salud (eventos probados, canales muertos, score de
        estabilidad). Se piden juntos, tanto en primera visita como en el
        refresco en segundo plano. */
    private fun loadAuxFeeds() {
        try {
            val j = JSONObject(URL("https://relay.example/eventos.json").readText())
            // getJSONArray throws when "ids" is missing. Each feed has its own try, so one failure
            // keeps that feed's previous value and does not stop the others.
            val ids = j.getJSONArray("ids")
            val set = HashSet<Int>()
            for (i in 0 until ids.length()) set.add(ids.getInt(i))
            probedEventIds = set
        } catch (_: Exception) {}
        try {
            val j = JSONObject(URL("https://relay.example/canales-muertos.json").readText())
            val ids = j.getJSONArray("ids")
            val set = HashSet<Int>()
            for (i in 0 until ids.length()) set.add(ids.getInt(i))
            deadIds = set
        } catch (_: Exception) {}
        // Puntajes de estabilidad por canal.
        try {
            val j = JSONObject(URL("https://relay.example/estabilidad.json").readText())
            val scores = j.getJSONObject("scores")
            val map = HashMap<Int, Int>()
            // JSON keys are strings. A non-numeric key throws in toInt and discards the whole map,
            // keeping the previous scores.
            val it = scores.keys(); while (it.hasNext()) { val k = it.next(); map[k.toInt()] = scores.getInt(k) }
            stabilityScores = map
        } catch (_: Exception) {}
    }

    /** Revalida el catálogo Live en segundo plano tras servir desde cache offline:
        refresca el in-memory y la persistencia. Nadie espera por esto (el que
        esperaba ya fue despachado desde el cache). */
    private fun refreshLiveCatalog(appCtx: Context) {
        try {
            val c = panelClient(appCtx) ?: return
            val cats = c.getLiveCategories()
            val chans = c.getLiveStreams()
            // An empty panel reply keeps the catalog served from the cache.
            if (chans.isEmpty()) return
            categories = NumberingStore.orderedCategories(cats, chans)
            orderedChannels = NumberingStore.assignNumbers(appCtx, cats, chans)
            CatalogCache.save(appCtx, cats, chans)
            loadAuxFeeds() // score fresco, etc.
        } catch (_: Exception) {}
    }

    /**
     * Resets the session so the next fetch or ensure call requests again. clear() does not stop a
     * background load that is already running, and that load still assigns its results when it
     * finishes.
     */
    fun clear() {
        client = null
        userInfo = null
        categories = emptyList()
        orderedChannels = emptyList()
        liveLoadInFlight = false
        synchronized(liveLoadCallbacks) { liveLoadCallbacks.clear() }
        probedEventIds = emptySet()
        deadIds = emptySet()
        stabilityScores = emptyMap()
        deadVodIds = emptySet(); deadSeriesIds = emptySet(); deadVodRequested = false
        directLiveIds = emptySet(); directVodIds = emptySet()
        directosRequested = false; directosLoaded = false; synchronized(directosCallbacks) { directosCallbacks.clear() }
        demoMode = false
        demoStreamUrls = emptyMap()
        activeProfile = null
        vodCategories = emptyList()
        vodMovies = emptyList()
        seriesCategories = emptyList()
        seriesAll = emptyList()
    }

    private val directosCallbacks = ArrayList<() -> Unit>()
    private var directosRequested = false
}
