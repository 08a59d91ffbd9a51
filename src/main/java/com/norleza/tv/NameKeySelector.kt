package com.norleza.tv

/** Normalized name key of a series. */
object NameKeySelector : (SeriesItem) -> String {
    /**
     * Series whose names normalize to the same key count as equal.
     */
    override fun invoke(it: SeriesItem): String = RowMath.vodNameKey(it.name)
}
