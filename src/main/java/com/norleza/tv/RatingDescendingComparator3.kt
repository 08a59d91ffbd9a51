/*
 * Puts higher-rated series first, since b's rating is compared against a's.
 */
package com.norleza.tv

class RatingDescendingComparator3<T> : kotlin.Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as SeriesItem).rating, (a as SeriesItem).rating)
}
