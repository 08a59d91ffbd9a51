package com.norleza.tv

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Controlador de la búsqueda de la pantalla principal: muestra los
 * resultados en un grid en lugar de las filas y los limpia al salir.
 */
class RowsSearchController(
    private val etSearch: EditText,
    private val rvRows: RecyclerView,
    private val rvResults: RecyclerView,
    private val tvEmpty: TextView,
    private val search: (String) -> List<PosterItem>,
    onClick: (PosterItem) -> Unit,
    private val onRestoreFocus: () -> Unit,
    /** Botón "Buscar" opcional del layout. */
    private val btnSearch: Button? = null
) {
    /**
     * One adapter is reused; each search replaces its list.
     */
    private val resultsAdapter = PosterAdapter(emptyList(), onClick)

    init {
        rvResults.layoutManager = GridLayoutManager(etSearch.context, UiScale.gridColumns(etSearch.context))
        rvResults.adapter = resultsAdapter
        btnSearch?.setOnClickListener { submit() }
        etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) {
                submit()
                true
            } else false
        }
    }

    /** ¿El cajón tiene texto? */
    fun isActive(): Boolean = etSearch.text?.toString()?.trim().orEmpty().isNotEmpty()

    /** Botón Buscar / acción de búsqueda del teclado: recalcula resultados. */
    fun submit() {
        refresh()
    }

    /** Recalcula resultados para el texto actual. */
    fun refresh() {
        val raw = etSearch.text?.toString()?.trim().orEmpty()
        if (raw.isEmpty()) {
            rvRows.visibility = View.VISIBLE
            rvResults.visibility = View.GONE
            tvEmpty.visibility = View.GONE
            return
        }
        // The search gets the normalized text, and the empty message shows the text as typed.
        // Only items with a poster are shown in the grid, so the others don't count as results.
        val results = search(normalizeSearchText(raw)).filter { it.hasPoster() }
        rvRows.visibility = View.GONE
        if (results.isEmpty()) {
            rvResults.visibility = View.GONE
            tvEmpty.text = "Sin resultados para \"$raw\""
            tvEmpty.visibility = View.VISIBLE
        } else {
            tvEmpty.visibility = View.GONE
            rvResults.visibility = View.VISIBLE
            resultsAdapter.submit(results)
        }
    }

    /**
     * Si hay búsqueda activa: limpia el texto, devuelve las filas al inicio
     * y restaura el foco con `onRestoreFocus`. true si se consumió.
     */
    fun clearAndRestore(): Boolean {
        // Returns false with an empty box, so the caller can handle Back itself.
        if (!isActive()) return false
        etSearch.text?.clear()
        // With the text now empty, refresh shows the rows again and hides the results.
        refresh()
        // Returns to the first row before focus is restored.
        rvRows.scrollToPosition(0)
        onRestoreFocus()
        return true
    }
}
