/*
 * Orders series by rating, highest first, by comparing b before a.
 */
package com.norleza.tv

class RatingDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as SeriesItem).rating, (a as SeriesItem).rating)
}
