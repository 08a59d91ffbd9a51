/*
 * Video details in which each field defaults to an empty string, or 0.0 for the rating.
 */
package com.norleza.tv

data class VodInfo(
    val plot: String = "",
    val genre: String = "",
    val duration: String = "",
    val releaseDate: String = "",
    val rating: Double = 0.0,
    val cover: String = "",
    val backdrop: String = ""
)
