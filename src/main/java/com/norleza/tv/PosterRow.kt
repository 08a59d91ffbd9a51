package com.norleza.tv

/**
 * title also keys the row's saved scroll state in PosterRowAdapter.
 */
data class PosterRow(
    val title: String,
    val items: List<PosterItem>,
    val onVerMas: (() -> Unit)? = null,   // acción opcional de "Ver más" del row
)
