/*
 * Keeps the primary comparator's order and breaks ties by putting the greater added value first.
 */
package com.norleza.tv

class AddedDescendingComparator3<T>(private val primary: kotlin.Comparator<T>) : kotlin.Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = primary.compare(a, b)
        if (previousCompare != 0) return previousCompare
        // Passing b before a makes the order descending, so a null added value goes last.
        return compareValues((b as SeriesItem).added, (a as SeriesItem).added)
    }
}
