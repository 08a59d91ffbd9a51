/*
 * Orders poster rows by item count, largest first, by comparing b before a.
 */
package com.norleza.tv

class ItemCountDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as PosterRow).items.size, (a as PosterRow).items.size)
}
