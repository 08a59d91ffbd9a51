/*
 * Holds one series entry; rating, added and year default to zero.
 */
package com.norleza.tv

data class SeriesItem(
    val seriesId: Int,
    val name: String,
    val coverUrl: String,
    val categoryId: String,
    val rating: Double = 0.0,
    val added: Long = 0L,
    val year: Int = 0
)
