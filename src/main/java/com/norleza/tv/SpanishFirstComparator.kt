/*
 * Ranks channels whose spanish flag is true before false ones.
 */
package com.norleza.tv

class SpanishFirstComparator : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues((b as AlbertLogic.AlbCh).spanish, (a as AlbertLogic.AlbCh).spanish)
}
