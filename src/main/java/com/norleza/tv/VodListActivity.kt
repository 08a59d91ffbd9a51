/*
 * Shows the movies of one category, or every movie when no category extra is given, as a focusable
 * poster grid with a name filter above it. onCreate builds baseList once from AppData.vodMovies
 * and hands the poster list to the adapter. Search presses resubmit a filtered slice of baseList,
 * and Back first clears a non-empty filter before leaving. Tapping a poster opens the movie's
 * detail screen.
 */
package com.norleza.tv

import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class VodListActivity : AppCompatActivity() {

    private lateinit var adapter: PosterAdapter
    /**
     * Stays fixed after onCreate. Each filter starts from it, so clearing the query restores the
     * whole category.
     */
    private var baseList: List<VodItem> = emptyList()
    /**
     * Both refs are kept so onBackPressed can reach the filter field and rerun the filter. They
     * stay null until onCreate sets them.
     */
    private var etFilterRef: EditText? = null
    private var applyFilterRef: (() -> Unit)? = null

    @Deprecated("La gestion de BACK se mantiene explicita en esta app")
    override fun onBackPressed() {
        // When the filter holds text, Back clears it and reapplies the filter instead of closing
        // the screen.
        val et = etFilterRef
        if (et != null && !et.text.isNullOrBlank()) {
            et.text?.clear()
            applyFilterRef?.invoke()
            return
        }
        super.onBackPressed()
    }

    companion object {
        const val EXTRA_TITLE = "title"
        const val EXTRA_CATEGORY_ID = "category_id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiScale.applyOrientation(this)
        setContentView(R.layout.activity_media_list)
        BrandHeader.bind(this)

        findViewById<Button>(R.id.btnBack).apply {
            visibility = View.VISIBLE
            setOnClickListener { onBackPressed() }
        }

        findViewById<TextView>(R.id.tvTitle).text = intent.getStringExtra(EXTRA_TITLE) ?: "Películas"
        val categoryId = intent.getStringExtra(EXTRA_CATEGORY_ID).orEmpty()
        // An empty categoryId, also produced by a missing extra, keeps every movie.
        baseList = AppData.vodMovies.filter { categoryId.isEmpty() || it.categoryId == categoryId }

        val tvEmpty = findViewById<TextView>(R.id.tvEmpty)
        // This checks the list before posterless items are dropped, so a category whose items all
        // lack posters shows an empty grid with no message.
        if (baseList.isEmpty()) {
            tvEmpty.text = "Sin películas disponibles"
            tvEmpty.visibility = View.VISIBLE
        }

        val rv = findViewById<RecyclerView>(R.id.rvItems)
        rv.layoutManager = GridLayoutManager(this, UiScale.gridColumns(this))
        adapter = PosterAdapter(
            baseList.map { it.toPoster() }.filter { it.hasPoster() }
        ) { item -> openMovieDetail(this, item.tag as VodItem) }
        rv.adapter = adapter
        // Posting waits for layout, so the first grid child exists and can take focus.
        rv.post {
            rv.getChildAt(0)?.requestFocus()
        }

        // Filtro por nombre, sin distinguir mayúsculas, arriba del grid.
        val etFilter = findViewById<EditText>(R.id.etFilter)
        etFilterRef = etFilter
        applyFilterRef = { applyFilter(etFilter, rv) }
        findViewById<Button>(R.id.btnFilterSearch).setOnClickListener {
            applyFilter(etFilter, rv)
        }
        etFilter.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                applyFilter(etFilter, rv)
                true
            } else false
        }
    }

    private fun applyFilter(etFilter: EditText, rv: RecyclerView) {
        // The query is trimmed and lowercased, so "  Matrix " matches "The Matrix". Accents are
        // kept, so "accion" does not match "Acción".
        val q = etFilter.text?.toString()?.trim()?.lowercase().orEmpty()
        val filtered = if (q.isBlank()) baseList
            else baseList.filter { it.name.lowercase().contains(q) }
        adapter.submit(filtered.map { it.toPoster() }.filter { it.hasPoster() })
        // Scrolls back to the top so the first matches are visible.
        rv.scrollToPosition(0)
    }

    private fun play(movie: VodItem) {
        // Demo mode uses a demo URL. Otherwise, with no panel client the URL is null and a toast
        // is shown instead.
        val url = if (AppData.demoMode) {
            DemoData.demoPlayUrl(movie.streamId)
        } else {
            AppData.panelClient(this)?.vodStreamUrl(movie.streamId, movie.extension)
        }
        if (url == null) {
            Toast.makeText(this, "Sin conexión con el panel.", Toast.LENGTH_SHORT).show()
            return
        }
        PlayerActivity.openTracked(this, url, movie.name, movie.toTracked())
    }
}
