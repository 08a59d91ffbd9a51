package com.norleza.tv

/** Normalized name key of a series. */
object NameKeySelector : (SeriesItem) -> String {
    /**
     * Series whose names normalize to the same key count as equal.
     */
    override fun invoke(series: SeriesItem): String = RowMath.vodNameKey(series.name)
}
