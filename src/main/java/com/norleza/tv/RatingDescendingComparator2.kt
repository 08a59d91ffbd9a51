/*
 * Sorts series by rating in descending order by swapping both arguments.
 */
package com.norleza.tv

class RatingDescendingComparator2<T> : kotlin.Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as SeriesItem).rating, (a as SeriesItem).rating)
}
