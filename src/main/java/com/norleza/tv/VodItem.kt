/*
 * Holds one movie entry, with rating, added and year defaulting to zero.
 */
package com.norleza.tv

data class VodItem(
    val streamId: Int,
    val name: String,
    val iconUrl: String,
    val categoryId: String,
    val extension: String,
    val extra: String,
    val rating: Double = 0.0,
    val added: Long = 0L,
    val year: Int = 0,
)
