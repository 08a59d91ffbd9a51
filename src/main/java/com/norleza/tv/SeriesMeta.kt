/*
 * Holds series details; every field defaults to empty or zero.
 */
package com.norleza.tv

data class SeriesMeta(
    val plot: String = "",
    val genre: String = "",
    val releaseDate: String = "",
    val rating: Double = 0.0,
    val cover: String = "",
    val backdrop: String = ""
)
