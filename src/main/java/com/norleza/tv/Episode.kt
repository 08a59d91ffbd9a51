/*
 * Holds one episode: a string id, season, episode number, title and file extension.
 */
package com.norleza.tv

data class Episode(
    val id: String,
    val season: Int,
    val number: Int,
    val title: String,
    val extension: String,
)
