/*
 * Echoes the chosen entry as a user message, then opens its series or tunes its movie; idx must be
 * in range.
 */
package com.norleza.tv

internal class VodOptionSelect(private val list: List<AlbertVod.Entry>, private val inst: AlbertPanel.Instance) : (Int) -> Unit {
    override fun invoke(idx: Int) {
        val e = list[idx]; AlbertPanel.userSay(e.name)
        if (e.isSeries) AlbertPanel.openSeries(inst, e.series!!) else AlbertPanel.tuneMovie(inst, e.movie!!)
    }
}
