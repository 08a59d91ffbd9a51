/*
 * Uses the primary order, then breaks ties by the added value, newest first.
 */
package com.norleza.tv

class AddedDescendingComparator<T>(private val primary: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = primary.compare(a, b)
        if (previousCompare != 0) return previousCompare
        // Swapping b and a reverses the order, so a null added sorts last.
        return compareValues((b as SeriesItem).added, (a as SeriesItem).added)
    }
}
