package com.norleza.tv

// Una fila de la grilla: un título con sus canales.
// [ranked] = la fila se marca como clasificada.
// [onVerMas] = acción opcional para abrir el grupo completo.
data class ChannelRow(
    val title: String,
    val channels: List<Channel>,
    val ranked: Boolean = false,
    val onVerMas: (() -> Unit)? = null
) {
    companion object {
        /**
         * Shared constant of 20 channels per row.
         */
        const val ROW_SIZE = 20
    }
}
