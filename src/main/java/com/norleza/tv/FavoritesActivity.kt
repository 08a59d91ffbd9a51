/*
 * Shows the active profile's favorite movies and series in one grid. Each section has a header,
 * followed by its cards or an empty note. The rows are rebuilt from FavoriteStore, with a fresh
 * adapter, on create, on each resume and after each removal. Tapping a card opens the movie or
 * series detail, and removing a card deletes it from the store and redraws the grid.
 */
package com.norleza.tv

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class FavoritesActivity : AppCompatActivity() {

    private lateinit var rv: RecyclerView
    private lateinit var tvEmpty: TextView
    private var adapter: FavoritesAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiScale.applyOrientation(this)
        setContentView(R.layout.activity_favorites)
        BrandHeader.bind(this)
        findViewById<Button>(R.id.btnBack).apply {
            visibility = View.VISIBLE
            setOnClickListener { finish() }
        }
        findViewById<TextView>(R.id.tvTitle).text = "Favoritos"
        tvEmpty = findViewById(R.id.tvEmpty)
        rv = findViewById(R.id.rvItems)
        // Los encabezados ocupan toda la fila; las tarjetas ocupan una columna.
        val cols = UiScale.gridColumns(this)
        rv.layoutManager = GridLayoutManager(this, cols).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // Reads the adapter field on each lookup, so it follows whichever adapter
                // showFavorites set last. Before any adapter exists, every position takes one
                // span.
                override fun getSpanSize(position: Int): Int =
                    if (adapter?.isFullRow(position) == true) cols else 1
            }
        }
        showFavorites()
    }

    // Refresca la lista al volver a la pantalla.
    override fun onResume() {
        super.onResume()
        if (adapter != null) showFavorites()
    }

    private fun showFavorites() {
        val movies = FavoriteStore.load(this, FavoriteStore.SECTION_MOVIES)
        val series = FavoriteStore.load(this, FavoriteStore.SECTION_SERIES)
        val rows = mutableListOf<FavoritesAdapter.Row>()
        rows += FavoritesAdapter.Row.Header("Películas")
        if (movies.isEmpty()) rows += FavoritesAdapter.Row.EmptyNote("Aún no tienes películas favoritas")
        else movies.forEach { rows += FavoritesAdapter.Row.Item(it, FavoriteStore.SECTION_MOVIES) }
        rows += FavoritesAdapter.Row.Header("Series")
        if (series.isEmpty()) rows += FavoritesAdapter.Row.EmptyNote("Aún no tienes series favoritas")
        else series.forEach { rows += FavoritesAdapter.Row.Item(it, FavoriteStore.SECTION_SERIES) }
        // Assigning the field keeps the span lookup in step with the adapter now shown.
        adapter = FavoritesAdapter(rows, ::openFavorite, ::removeFavorite).also { rv.adapter = it }
        // The top message appears only when both sections are empty; each section's own note still
        // shows in the grid.
        if (movies.isEmpty() && series.isEmpty()) {
            tvEmpty.text = "Agrega películas y series desde su ficha con «Agregar a favoritos»"
            tvEmpty.visibility = View.VISIBLE
        } else {
            tvEmpty.visibility = View.GONE
        }
    }

    private fun openFavorite(row: FavoritesAdapter.Row.Item) {
        val e = row.entry
        if (row.section == FavoriteStore.SECTION_MOVIES) {
            // Prefers the loaded catalog entry. Otherwise a VodItem is built from the saved
            // fields, with the year as text only when it is positive.
            val movie = AppData.vodMovies.find { it.streamId == e.id }
                ?: VodItem(e.id, e.title, e.poster, "", "",
                    if (e.year > 0) e.year.toString() else "", e.rating, year = e.year)
            openMovieDetail(this, movie)
        } else {
            // Series open with their saved fields passed as extras under these keys.
            startActivity(Intent(this, SeriesDetailActivity::class.java).apply {
                putExtra("series_id", e.id)
                putExtra("title", e.title)
                putExtra("cover", e.poster)
                putExtra("year", e.year)
                putExtra("rating", e.rating)
            })
        }
    }

    private fun removeFavorite(row: FavoritesAdapter.Row.Item) {
        // Removes by id within the item's own section, then rebuilds the grid so the card is gone
        // or replaced by the empty note.
        FavoriteStore.remove(this, row.section, row.entry.id)
        Toast.makeText(this, "«${row.entry.title}» fuera de favoritos", Toast.LENGTH_SHORT).show()
        showFavorites()
    }
}
