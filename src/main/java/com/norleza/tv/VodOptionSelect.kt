package com.norleza.tv

internal class VodOptionSelect(private val list: List<AlbertVod.Entry>, private val cur: AlbertPanel.Instance) : (Int) -> Unit {
    override fun invoke(idx: Int) {
        val e = list[idx]; AlbertPanel.userSay(e.name)
        // Assumes isSeries decides which of series or movie is non-null.
        if (e.isSeries) AlbertPanel.openSeries(cur, e.series!!) else AlbertPanel.tuneMovie(cur, e.movie!!)
    }
}
