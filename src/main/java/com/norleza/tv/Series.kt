package com.norleza.tv

/** Convert a SeriesItem into a PosterItem tagged with the series. */
fun SeriesItem.toRowPoster() = PosterItem(name, "", coverUrl, tag = this)
