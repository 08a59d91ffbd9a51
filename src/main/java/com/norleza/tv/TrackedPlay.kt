package com.norleza.tv

/** An item being played, identified by its section and content id. */
data class TrackedPlay(
    val section: String,
    val contentId: String,
    val seriesId: Int = 0,
    val title: String,
    val sub: String = "",
    val imageUrl: String = "",
    val extension: String = "",
)
