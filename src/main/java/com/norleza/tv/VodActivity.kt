/*
 * Builds the movie catalogue screen. On create it wires the back button and a search controller
 * over the loaded movies. It then either fills AppData with demo data or fetches categories and
 * streams from the panel client off the UI thread, returning to the UI thread to draw rows.
 * showRows assembles a weekly top ten, a recents row and one row per category into a
 * PosterRowAdapter. It then records rowsShown, RecentStore.version and a recents signature, which
 * onResume and the directos callback use to decide on a redraw that keeps the scroll position.
 */
package com.norleza.tv

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** Catálogo de películas: filas Netflix con poster de cada película. */
class VodActivity : AppCompatActivity() {

    private lateinit var rv: RecyclerView
    lateinit var progress: ProgressBar
    private lateinit var tvStatus: TextView
    private var rowsAdapter: PosterRowAdapter? = null
    /**
     * Stays false until showRows has completed once, so onResume and the directos callback never
     * draw rows before the catalogue exists.
     */
    private var rowsShown = false
    /**
     * Snapshot of RecentStore.version at the last draw; onResume redraws when it or
     * lastRecentsSignature no longer matches the current value.
     */
    private var lastRecentVersion = -1L
    private var lastRecentsSignature = ""
    private var search: RowsSearchController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiScale.applyOrientation(this)
        setContentView(R.layout.activity_rows)
        BrandHeader.bind(this)
        findViewById<Button>(R.id.btnBack).apply {
            visibility = View.VISIBLE
            setOnClickListener {
                // Si la búsqueda está abierta, BACK la cierra en lugar de salir de la pantalla.
                if (search?.clearAndRestore() != true) finish()
            }
        }
        findViewById<TextView>(R.id.tvSectionTitle).text = "Películas"
        progress = findViewById(R.id.progress)
        tvStatus = findViewById(R.id.tvStatus)
        rv = findViewById(R.id.rvRows)
        rv.layoutManager = LinearLayoutManager(this)
        // Clears saved row scroll states under the "vod|" prefix, the same prefix the adapter is
        // built with in showRows.
        PosterRowAdapter.clearScrollStates("vod|")

        // The search lambda keeps movies whose normalized name contains q, lets
        // AppData.directFirstMovies order them and converts them to posters; it reads
        // AppData.vodMovies at call time, so it searches whatever catalogue was last stored.
        search = RowsSearchController(
            etSearch = findViewById(R.id.etSearch),
            rvRows = rv,
            rvResults = findViewById(R.id.rvSearchResults),
            tvEmpty = findViewById(R.id.tvSearchEmpty),
            search = { q ->
                AppData.vodMovies
                    .filter { normalizeSearchText(it.name).contains(q) }
                    .let { AppData.directFirstMovies(it) }
                    .map { m -> m.toPoster() }
            },
            onClick = { p -> openMovieDetail(this, p.tag as VodItem) },
            onRestoreFocus = {
                rowsAdapter?.focusFirst(rv)
            },
            btnSearch = findViewById<Button>(R.id.btnSearch)
        )

        // Demo mode fills the catalogue synchronously and draws at once, so the directos fetch
        // below is never started.
        if (AppData.demoMode) {
            AppData.vodCategories = DemoData.vodCategories()
            AppData.vodMovies = DemoData.movies()
            showRows()
            return
        }

        // Without a panel client the empty message is shown and onCreate stops here; the elvis
        // return works because showEmpty returns Unit.
        val client = AppData.panelClient(this) ?: return showEmpty()
        // Los directos se cargan aparte; cuando llegan, se vuelven a pintar las filas.
        AppData.fetchDirectos { if (rowsShown && !isFinishing) reshowKeepingPosition() }

        progress.visibility = View.VISIBLE
        // Both requests run one after the other; an exception from either ends in the catch and
        // shows the empty message. Categories and movies are stored together only when movies is
        // non-empty.
        Bg.run {
            try {
                val cats = client.getVodCategories()
                val movies = client.getVodStreams()
                Bg.ui {
                    progress.visibility = View.GONE
                    if (movies.isEmpty()) showEmpty()
                    else { AppData.vodCategories = cats; AppData.vodMovies = movies; showRows() }
                }
            } catch (e: Exception) {
                Bg.ui { progress.visibility = View.GONE; showEmpty() }
            }
        }
    }

    fun showEmpty() { tvStatus.text = "Sin películas disponibles"; tvStatus.visibility = View.VISIBLE }

    /** Cada categoría es una fila Netflix con sus pelis; clic en poster abre el detalle. */
    private fun showRows(focusFirst: Boolean = true) {
        val movies = AppData.vodMovies
        if (movies.isEmpty()) { showEmpty(); return }
        val rows = mutableListOf<PosterRow>()

        // ── Top 10 semanal: las mejor valoradas, con selección semanal ──
        // Prioriza películas recientes, pero deduplica por título: si la lista trae
        // varias copias/partes de la misma peli, no las repetimos todas en el top.
        val recentMovies = if (AppData.demoMode) movies else movies.filter { RowMath.isRecent(it.year) }
        // Example: if 12 of 500 movies are recent, the top is drawn from those 12; with only 9
        // recent it falls back to all 500.
        val topBase = if (recentMovies.size >= 10) recentMovies else movies
        // Sorting before deduplication puts the highest rated, then most recently added, copy of
        // each name key ahead of the others.
        val topCandidates = RowMath.dedupeByKey(
            topBase
                .sortedWith(compareByDescending<VodItem> { it.rating }.thenByDescending { it.added }),
            key = { RowMath.vodNameKey(it.name) }
        )
        // The first 30 candidates go to weeklyPick under the "vod-top10" key; the pick is
        // re-sorted and posterless items are dropped, so the row can hold fewer than ten items.
        val weekly = RowMath.weeklyPick(topCandidates.take(30), "vod-top10")
            .sortedWith(compareByDescending<VodItem> { it.rating }.thenByDescending { it.added })
            .map { it.toPoster() }
            .filter { it.hasPoster() }
        // Ranks are numbered after filtering, so they run 1, 2, 3 with no gaps.
        if (weekly.isNotEmpty()) rows.add(PosterRow("Top 10 semanal", weekly.mapIndexed { i, p -> p.copy(rank = i + 1) }))
        recentsRow()?.let { rows.add(it) }

        // Una fila por categoría IPTV.
        val cats = AppData.vodCategories.ifEmpty { listOf(Category("", "Películas")) }
        // When no categories are known, one category with an empty id stands in, and an empty id
        // matches every movie.
        val byCategory = cats.map { cat ->
            var catMovies = movies.filter { cat.id.isEmpty() || it.categoryId == cat.id }
            if (catMovies.isEmpty()) return@map null
            // An empty directVodIds set means no filtering; otherwise only listed stream ids
            // remain in the row.
            if (AppData.directVodIds.isNotEmpty()) {
                catMovies = catMovies.filter { AppData.directVodIds.contains(it.streamId) }
            }
            if (catMovies.isEmpty()) return@map null
            val posters = catMovies.map { it.toPoster() }.filter { it.hasPoster() }
            if (posters.isEmpty()) return@map null
            // Rotación diaria del orden de la categoría.
            val spread = RowMath.dailyRotation(posters, "vod-${cat.id}")
            // Clicking the row header opens VodListActivity with this category's id and name.
            PosterRow(cat.name, spread) {
                startActivity(Intent(this, VodListActivity::class.java)
                    .putExtra("category_id", cat.id).putExtra("title", cat.name))
            }
        }.filterNotNull()
        // Example: rows of 25, 8 and 15 posters give the 25 row first in category order, then 15,
        // then 8.
        val (bigCategories, smallCategories) = byCategory.partition { it.items.size >= 20 }
        rows.addAll(bigCategories)
        rows.addAll(smallCategories.sortedByDescending { it.items.size })

        rowsAdapter = PosterRowAdapter(rows, "vod|") { p -> openMovieDetail(this, p.tag as VodItem) }
        rv.adapter = rowsAdapter
        // Los refrescos que conservan la posición no mueven el foco.
        if (focusFirst) rowsAdapter?.focusFirst(rv)
        rowsShown = true
        lastRecentVersion = RecentStore.version
        lastRecentsSignature = recentsSignature()
        // El buscador filtra las películas ya cargadas; avisarle que hay catálogo.
        search?.refresh()
    }

    private fun recentsRow(): PosterRow? {
        val recents = RecentStore.load(this, "movies")
        if (recents.isEmpty()) return null
        // Each recent's contentId is compared with the streamId as a string; recents whose movie
        // is not in the loaded catalogue are dropped.
        val items = recents.mapNotNull { item ->
            val movie = AppData.vodMovies.firstOrNull { it.streamId.toString() == item.contentId }
                ?: return@mapNotNull null
            movie.toPoster().copy(
                posLabel = RecentStore.formatClock(item.positionMs),
                progress = RecentStore.progressOf(item)
            )
        }.filter { it.hasPoster() }
        return if (items.isEmpty()) null else PosterRow("Recientes", items)
    }

    /** refresco manteniendo la posición de scroll. */
    private fun reshowKeepingPosition() {
        val lm = rv.layoutManager as? LinearLayoutManager
        // The layout state is saved before showRows replaces the adapter and restored afterwards,
        // so the list stays where the user was.
        val saved = lm?.onSaveInstanceState()
        showRows(focusFirst = false)
        if (saved != null && lm != null) lm.onRestoreInstanceState(saved)
    }

    private fun recentsSignature(): String {
        // Including the position and watchedAt means a resumed or rewatched movie changes the
        // string even when the set of ids is the same.
        return RecentStore.load(this, "movies")
            .joinToString("|") { "${it.contentId}:${it.positionMs}:${it.watchedAt}" }
    }

    override fun onResume() {
        super.onResume()
        if (rowsShown && (RecentStore.version != lastRecentVersion || recentsSignature() != lastRecentsSignature)) {
            reshowKeepingPosition()
        }
    }

    private fun play(movie: VodItem) {
        // url is null only when no panel client is available outside demo mode.
        val url = if (AppData.demoMode) DemoData.demoPlayUrl(movie.streamId)
        else AppData.panelClient(this)?.vodStreamUrl(movie.streamId, movie.extension)
        if (url == null) {
            Toast.makeText(this, "Sin conexión con el panel.", Toast.LENGTH_SHORT).show()
            return
        }
        PlayerActivity.openTracked(this, url, movie.name, movie.toTracked())
    }

    @Deprecated("La gestion de BACK se mantiene explicita en esta app")
    override fun onBackPressed() {
        // BACK closes an open search first, matching the on-screen back button.
        if (search?.clearAndRestore() == true) return
        super.onBackPressed()
    }
}
