/*
 * Holds one favorite and formats its subtitle.
 */
package com.norleza.tv

import java.util.Locale

data class FavoriteEntry(
    val id: Int,
    val title: String,
    val poster: String = "",
    val rating: Double = 0.0,
    val year: Int = 0
) {
    /**
     * Zero parts are skipped: year 2020 with rating 7.46 gives "2020 · ★ 7.5"; with both zero it
     * gives an empty string.
     */
    fun sub() = buildList {
        if (year > 0) add(year.toString())
        if (rating > 0) add("★ " + "%.1f".format(Locale.US, rating))
    }.joinToString(" · ")
}
