/*
 * Shows a grid of series posters from AppData.seriesAll and opens SeriesDetailActivity when one is
 * clicked. If a category id is passed, only series in that category are shown. onCreate builds the
 * base list once. A local filter function rebuilds the adapter contents from that list by name.
 * The filter function and its EditText are kept in fields so that Back can clear an active filter
 * before leaving.
 */
package com.norleza.tv

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class SeriesListActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_TITLE = "title"
        const val EXTRA_CATEGORY_ID = "category_id"
    }

    private lateinit var adapter: PosterAdapter
    private var baseList: List<SeriesItem> = emptyList()
    private var applyFilterRef: (() -> Unit)? = null
    private var etFilterRef: EditText? = null

    @Deprecated("La gestion de BACK se mantiene explicita en esta app")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Back first clears a non-blank filter and shows the full category list again; only when
        // the filter is empty, or not yet set by onCreate, does it leave the activity.
        val et = etFilterRef
        if (et != null && !et.text.isNullOrBlank()) {
            et.text?.clear()
            applyFilterRef?.invoke()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiScale.applyOrientation(this)
        setContentView(R.layout.activity_media_list)
        BrandHeader.bind(this)

        val btnBack = findViewById<Button>(R.id.btnBack)
        btnBack.visibility = View.VISIBLE
        btnBack.setOnClickListener { onBackPressed() }
        findViewById<TextView>(R.id.tvTitle).text = intent.getStringExtra(EXTRA_TITLE) ?: "Series"

        val catId = intent.getStringExtra(EXTRA_CATEGORY_ID).orEmpty()
        // A missing or empty category id keeps every series; otherwise only items whose categoryId
        // matches exactly are kept.
        baseList = AppData.seriesAll.filter { catId.isEmpty() || it.categoryId == catId }
        val tvEmpty = findViewById<TextView>(R.id.tvEmpty)
        // The empty notice depends only on the unfiltered category list, not on items later
        // dropped by hasPoster or by the search filter.
        if (baseList.isEmpty()) {
            tvEmpty.text = "Sin series disponibles"
            tvEmpty.visibility = View.VISIBLE
        }

        val rv = findViewById<RecyclerView>(R.id.rvItems)
        rv.layoutManager = GridLayoutManager(this, UiScale.gridColumns(this))
        // Items for which hasPoster is false are dropped, so the grid can hold fewer entries than
        // baseList.
        adapter = PosterAdapter(baseList.map { toPoster(it) }.filter { it.hasPoster() }) { item ->
            val s = item.tag as SeriesItem
            val i = Intent(this, SeriesDetailActivity::class.java)
            i.putExtra("series_id", s.seriesId)
            i.putExtra("title", s.name)
            i.putExtra("cover", s.coverUrl)
            i.putExtra("year", s.year)
            i.putExtra("rating", s.rating)
            startActivity(i)
        }
        rv.adapter = adapter
        // Posting waits until after layout so that the first child view exists; with no items,
        // getChildAt returns null and nothing gets focus.
        rv.post { rv.getChildAt(0)?.requestFocus() }

        // búsqueda dentro de la categoría
        val etFilter = findViewById<EditText>(R.id.etFilter)
        etFilterRef = etFilter
        fun applyFilter() {
            // The query is trimmed and lowercased, so "  Dark " matches a name like "The Darkness"
            // through a substring check.
            val q = etFilter.text?.toString()?.trim()?.lowercase().orEmpty()
            val filtered = if (q.isBlank()) baseList else baseList.filter { it.name.lowercase().contains(q) }
            adapter.submit(filtered.map { toPoster(it) }.filter { it.hasPoster() })
            rv.scrollToPosition(0)
        }
        // Kept so that onBackPressed can run the filter again after clearing the text.
        applyFilterRef = ::applyFilter
        findViewById<Button>(R.id.btnFilterSearch).setOnClickListener { applyFilter() }
        // Only the keyboard search action runs the filter and consumes the event; other actions
        // return false and get default handling.
        etFilter.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) { applyFilter(); true } else false
        }
    }

    private fun toPoster(item: SeriesItem) = PosterItem(item.name, "", item.coverUrl, tag = item)
}
