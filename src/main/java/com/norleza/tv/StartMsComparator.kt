/*
 * Orders fixtures by startMs; a missing start counts as 0, sorting first.
 */
package com.norleza.tv

class StartMsComparator : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues((a as AlbertEvents.AlbFixture).startMs ?: 0L, (b as AlbertEvents.AlbFixture).startMs ?: 0L)
}
