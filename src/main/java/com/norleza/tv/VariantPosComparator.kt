/*
 * Orders variants by pos, their index in the daily channel list.
 */
package com.norleza.tv

class VariantPosComparator : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues((a as AlbertEvents.AlbVariant).pos, (b as AlbertEvents.AlbVariant).pos)
}
