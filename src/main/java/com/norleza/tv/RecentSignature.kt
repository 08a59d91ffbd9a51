package com.norleza.tv

/** Signature part for one recent item: content id, series id, resume position and watch time. */
object RecentSignature : (RecentItem) -> CharSequence {
    /**
     * Colon-joined, so a change in any of the four fields changes the signature.
     */
    override fun invoke(item: RecentItem): CharSequence =
        "${item.contentId}:${item.seriesId}:${item.positionMs}:${item.watchedAt}"
}
