package com.norleza.tv

/**
 * Una entrada del historial de reproducción.
 *
 * Para VOD guarda también la POSICIÓN donde se quedó y la DURACIÓN total, para poder mostrar la
 * barra de progreso y reanudar. El EN VIVO no usa ninguno de los dos campos.
 */
data class RecentItem(
    val contentId: String,
    val seriesId: Int = 0,
    val title: String = "",
    val sub: String = "",
    val imageUrl: String = "",
    val extension: String = "",
    /** Milisegundos ya vistos. 0 = no se reanuda. */
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val watchedAt: Long = 0,
) {
    /** Convierte la entrada en un [TrackedPlay] de la sección indicada. */
    fun toTracked(section: String) = TrackedPlay(
        section = section,
        contentId = contentId,
        seriesId = seriesId,
        title = title,
        sub = sub,
        imageUrl = imageUrl,
        extension = extension,
    )
}
