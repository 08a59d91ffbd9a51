package com.norleza.tv

/** Signature part for one recent item: content id, series id, resume position and watch time. */
object RecentSignature : (RecentItem) -> CharSequence {
    /**
     * Colon-joined, so a change in any of the four fields changes the signature.
     */
    override fun invoke(it: RecentItem): CharSequence =
        "${it.contentId}:${it.seriesId}:${it.positionMs}:${it.watchedAt}"
}
