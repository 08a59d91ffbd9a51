/*
 * Shows the series catalogue as vertical poster rows. In demo mode the shared AppData lists are
 * filled from DemoData; otherwise a SeriesLoader is started on Bg with the panel client and this
 * activity. showRows rebuilds every row from AppData.seriesAll and seriesCategories: a weekly top
 * 10, a Recientes row and one row per category. It then hands them to a new PosterRowAdapter under
 * the "series|" key. On resume the rows are rebuilt only if the series recents changed since the
 * last build, and the scroll position is kept.
 */
package com.norleza.tv

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** Catálogo de series: filas Netflix con el póster de cada serie (par de VodActivity). */
class SeriesActivity : AppCompatActivity() {

    private lateinit var rv: RecyclerView
    lateinit var progress: ProgressBar
    private lateinit var tvStatus: TextView
    private var rowsAdapter: PosterRowAdapter? = null
    /**
     * This stays false until the first successful showRows, so onResume never rebuilds before any
     * rows exist.
     */
    private var rowsShown = false
    /**
     * These are snapshots taken at the end of showRows. onResume compares them with the current
     * recents.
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
            setOnClickListener { if (search?.clearAndRestore() != true) finish() }
        }
        findViewById<TextView>(R.id.tvSectionTitle).text = "Series"
        progress = findViewById(R.id.progress)
        tvStatus = findViewById(R.id.tvStatus)
        rv = findViewById(R.id.rvRows)
        rv.layoutManager = LinearLayoutManager(this)
        // Drops the row scroll states stored under "series|", the same key that showRows passes to
        // PosterRowAdapter.
        PosterRowAdapter.clearScrollStates("series|")

        // Search compares q with each series name after normalizeSearchText. Each result's tag is
        // the SeriesItem that onClick casts back.
        search = RowsSearchController(
            etSearch = findViewById(R.id.etSearch),
            rvRows = rv,
            rvResults = findViewById(R.id.rvSearchResults),
            tvEmpty = findViewById(R.id.tvSearchEmpty),
            search = { q -> AppData.seriesAll.filter { normalizeSearchText(it.name).contains(q) }.map { it.toRowPoster() } },
            onClick = { p -> openSeries(p.tag as SeriesItem) },
            onRestoreFocus = { rowsAdapter?.focusFirst(rv) },
            btnSearch = findViewById(R.id.btnSearch)
        )

        if (AppData.demoMode) {
            AppData.seriesCategories = DemoData.seriesCategories()
            AppData.seriesAll = DemoData.series()
            showRows()
            return
        }
        // With no panel client nothing loads and only the empty notice shows. showEmpty returns
        // Unit, which lets it sit behind the elvis return.
        val client = AppData.panelClient(this) ?: return showEmpty()
        progress.visibility = View.VISIBLE
        Bg.run(SeriesLoader(client, this))
    }

    fun showEmpty() { tvStatus.text = "Sin series disponibles"; tvStatus.visibility = View.VISIBLE }

    /** Top 10 semanal, Recientes y una fila por categoría; clic en póster abre el detalle. */
    fun showRows(focusFirst: Boolean = true) {
        val series = AppData.seriesAll
        // An empty catalogue shows the notice and leaves rowsShown and both snapshots unchanged.
        if (series.isEmpty()) { showEmpty(); return }
        val rows = mutableListOf<PosterRow>()

        // Top 10 semanal: mejor valoradas y, a igual nota, las más nuevas; una copia por título.
        val order = AddedDescendingComparator(RatingDescendingComparator<SeriesItem>())
        val recent = series.filter { RowMath.isRecent(it.year) }
        // Recent-year series feed the top 10 only when there are at least 10 of them. For example,
        // with 7 recent series the whole catalogue is used.
        val topBase = if (recent.size >= 10) recent else series
        // Name duplicates are removed from the sorted list, and weeklyPick sees at most the first
        // 30 candidates.
        val candidates = RowMath.dedupeByKey(topBase.sortedWith(order), NameKeySelector)
        val weekly = RowMath.weeklyPick(candidates.take(30), "series-top10")
            .sortedWith(order).map { it.toRowPoster() }.filter { it.hasPoster() }
        // Ranks are assigned after the poster filter, so they run 1, 2, 3 with no gaps. A top 10
        // with no posters adds no row.
        if (weekly.isNotEmpty()) rows.add(PosterRow(RowMath.TOP10_TITLE, weekly.mapIndexed { i, p -> p.copy(rank = i + 1) }))
        recentsRow()?.let { rows.add(it) }

        val byCategory = AppData.seriesCategories.mapNotNull { cat ->
            val posters = series.filter { it.categoryId == cat.id }.map { it.toRowPoster() }.filter { it.hasPoster() }
            if (posters.isEmpty()) return@mapNotNull null
            // The trailing lambda opens SeriesListActivity with this category's id and name.
            PosterRow(cat.name, RowMath.dailyRotation(posters, "series-${cat.id}")) {
                startActivity(Intent(this, SeriesListActivity::class.java)
                    .putExtra(SeriesListActivity.EXTRA_CATEGORY_ID, cat.id)
                    .putExtra(SeriesListActivity.EXTRA_TITLE, cat.name))
            }
        }
        // Las categorías de 20 o más van en el orden del catálogo; las chicas detrás, de mayor a menor.
        val (big, small) = byCategory.partition { it.items.size >= 20 }
        // For example, categories with 25, 5 and 12 posters: the 25 keeps its catalogue place,
        // followed by 12, then 5.
        rows.addAll(big)
        rows.addAll(small.sortedWith(ItemCountDescendingComparator()))

        rowsAdapter = PosterRowAdapter(rows, "series|") { p -> openSeries(p.tag as SeriesItem) }
        rv.adapter = rowsAdapter
        if (focusFirst) rowsAdapter?.focusFirst(rv)
        rowsShown = true
        lastRecentVersion = RecentStore.version
        lastRecentsSignature = recentsSignature()
        search?.refresh()
    }

    /** Capítulos vistos hace poco; cada uno abre su serie. */
    private fun recentsRow(): PosterRow? {
        // Each recent entry is matched to its series by seriesId, and entries with no match in
        // seriesAll are dropped. The label joins the episode's sub with its formatted position.
        val items = RecentStore.load(this, RecentStore.SECTION_SERIES).mapNotNull { item ->
            val s = AppData.seriesAll.firstOrNull { it.seriesId == item.seriesId } ?: return@mapNotNull null
            s.toRowPoster().copy(
                posLabel = "${item.sub} · ${RecentStore.formatClock(item.positionMs)}",
                progress = RecentStore.progressOf(item)
            )
        }.filter { it.hasPoster() }
        return if (items.isEmpty()) null else PosterRow("Recientes", items)
    }

    /**
     * Any change to this "|"-joined string triggers a rebuild, even when RecentStore.version stays
     * the same.
     */
    private fun recentsSignature(): String =
        RecentStore.load(this, RecentStore.SECTION_SERIES).joinToString("|", transform = RecentSignature)

    private fun openSeries(s: SeriesItem) {
        startActivity(Intent(this, SeriesDetailActivity::class.java)
            .putExtra(SeriesDetailActivity.EXTRA_SERIES_ID, s.seriesId)
            .putExtra(SeriesDetailActivity.EXTRA_TITLE, s.name)
            .putExtra(SeriesDetailActivity.EXTRA_COVER, s.coverUrl)
            .putExtra(SeriesDetailActivity.EXTRA_YEAR, s.year)
            .putExtra(SeriesDetailActivity.EXTRA_RATING, s.rating))
    }

    override fun onResume() {
        super.onResume()
        // Al volver del reproductor se refresca la fila de Recientes sin mover el scroll.
        if (rowsShown && (RecentStore.version != lastRecentVersion || recentsSignature() != lastRecentsSignature)) {
            // The layout manager's state is saved before the adapter swap and restored after it.
            // focusFirst=false leaves focus alone.
            val lm = rv.layoutManager as? LinearLayoutManager
            val saved = lm?.onSaveInstanceState()
            showRows(focusFirst = false)
            if (saved != null) lm.onRestoreInstanceState(saved)
        }
    }

    @Deprecated("La gestion de BACK se mantiene explicita en esta app")
    override fun onBackPressed() {
        // Same rule as btnBack: an active search is cleared first, and only otherwise does the
        // activity close.
        if (search?.clearAndRestore() == true) return
        super.onBackPressed()
    }
}
