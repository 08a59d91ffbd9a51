package com.norleza.tv

import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Back handling reaches the filter through etFilterRef and applyFilterRef, which onCreate sets.
 * Before that they are null and BACK simply exits.
 */
class ChannelListActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_CATEGORY_ID = "category_id"
        const val EXTRA_OWN = "own"
        const val EXTRA_QUERY = "query"
        const val EXTRA_TITLE = "title"
        // "mode" = "category" (por defecto, category_id) | "events" (eventos del día)
        // | "country" (canales del país) | "own" (subcategoría propia) | "search" (búsqueda)
        // | "recents" (últimos vistos, leídos de RecentStore).
        const val EXTRA_MODE = "mode"
        // Código de país cuando mode = "country".
        const val EXTRA_COUNTRY = "country"
        const val MODE_CATEGORY = "category"
        const val MODE_EVENTS = "events"
        const val MODE_COUNTRY = "country"
        const val MODE_OWN = "own"
        const val MODE_SEARCH = "search"
        const val MODE_RECENTS = "recents"
    }

    private lateinit var adapter: ChannelAdapter
    private var baseList: List<Channel> = emptyList()
    private var applyFilterRef: (() -> Unit)? = null
    private var etFilterRef: EditText? = null

    // BACK con el filtro escrito: limpia el texto (scroll arriba) en vez de salir
    // de la pantalla. Con el filtro vacío sí sale.
    @Deprecated("La gestion de BACK se mantiene explicita en esta app")
    override fun onBackPressed() {
        val et = etFilterRef
        // A whitespace-only filter counts as empty, so BACK leaves the screen instead of clearing
        // it.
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
        setContentView(R.layout.activity_channels)
        BrandHeader.bind(this)

        val btnBack = findViewById<Button>(R.id.btnBack)
        btnBack.visibility = View.VISIBLE
        // The on-screen button goes through onBackPressed so it also clears a typed filter before
        // leaving.
        btnBack.setOnClickListener { onBackPressed() }

        val tvTitle = findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = intent.getStringExtra(EXTRA_TITLE) ?: "Canales"

        val mode = intent.getStringExtra(EXTRA_MODE)
        // A missing or unknown mode falls through to the category listing.
        baseList = when (mode) {
            // Eventos del día: la lista se usa tal cual la arma ChannelOrg.
            MODE_EVENTS -> ChannelOrg.dailyEventChannels()
            MODE_SEARCH -> {
                // An empty query matches every name, since contains("") is always true.
                val query = intent.getStringExtra(EXTRA_QUERY).orEmpty().lowercase()
                // Búsqueda por nombre sobre la parrilla ordenada, sin canales caídos;
                // flujo directo primero.
                AppData.directFirstChannels(
                    AppData.orderedChannels.filter {
                        it.name.lowercase().contains(query) && it.streamId !in AppData.deadIds
                    }
                )
            }
            // A missing country or own extra becomes "", so the lookup runs with an empty key
            // rather than null.
            MODE_COUNTRY -> Countries.channelsOfCountry(intent.getStringExtra(EXTRA_COUNTRY).orEmpty())
            MODE_OWN -> ChannelOrg.channelsOfOwnCategory(intent.getStringExtra(EXTRA_OWN).orEmpty())
            // Últimos vistos: se respeta el orden de RecentStore (sin directFirstChannels).
            // Se filtra contra deadIds para no mostrar una tarjeta de un canal ya caído.
            MODE_RECENTS -> RecentStore.load(this, "live")
                .mapNotNull { r -> AppData.orderedChannels.firstOrNull { it.streamId.toString() == r.contentId } }
                .filter { it.streamId !in AppData.deadIds }
            // Flujo directo primero.
            else -> AppData.directFirstChannels(
                AppData.channelsOfCategory(intent.getStringExtra(EXTRA_CATEGORY_ID).orEmpty())
            )
        }

        val rv = findViewById<RecyclerView>(R.id.rvChannels)
        rv.layoutManager = GridLayoutManager(this, UiScale.gridColumns(this))
        // The adapter starts with the full baseList. Filtering later replaces its contents through
        // submit.
        adapter = ChannelAdapter(baseList) { ch -> PlayerActivity.open(this, ch.streamId) }
        rv.adapter = adapter

        // Foco a la primera tarjeta.
        rv.post { rv.getChildAt(0)?.requestFocus() }

        // Búsqueda local (por nombre) sobre la lista ya cargada.
        // La dispara el botón de búsqueda o la acción "buscar" del teclado.
        val etFilter = findViewById<EditText>(R.id.etFilter)
        etFilterRef = etFilter
        // The lambda captures this call's mode and rv so BACK can rerun the same filter.
        applyFilterRef = { applyFilter(etFilter, mode, rv) }
        findViewById<Button>(R.id.btnFilterSearch).setOnClickListener { applyFilter(etFilter, mode, rv) }
        etFilter.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) { applyFilter(etFilter, mode, rv); true } else false
        }
    }

    private fun applyFilter(etFilter: EditText, mode: String?, rv: RecyclerView) {
        // Trimming first means input such as "  " restores baseList unchanged instead of
        // filtering.
        val q = etFilter.text?.toString()?.trim()?.lowercase().orEmpty()
        var filtered = if (q.isBlank()) {
            baseList
        } else {
            baseList.filter { it.name.lowercase().contains(q) }
        }
        // En eventos, las coincidencias se reordenan con flujo directo primero.
        if (q.isNotBlank() && mode == MODE_EVENTS) {
            // Other modes keep baseList order. Filtering preserves order, so search and category
            // results stay direct-first without reordering.
            filtered = AppData.directFirstChannels(filtered)
        }
        adapter.submit(filtered)
        // The result can be much shorter than before, so the grid returns to the top.
        rv.scrollToPosition(0)
    }
}
