/*
 * Holds one grid entry's display text, image source and attached tag object.
 */
package com.norleza.tv

data class PosterItem(
    val title: String,
    val sub: String,
    val imageUrl: String,
    val tag: Any,
    val posterRes: Int = 0,
    val posLabel: String = "",
    val progress: Int = -1,
    val rank: Int = 0
)
