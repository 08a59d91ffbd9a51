/*
 * Lets carrierPick rank channels shorter-name-first whenever the wrapped comparator calls two
 * channels equal.
 */
package com.norleza.tv

class NameLengthThenComparator(private val previous: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = previous.compare(a, b).let { if (it != 0) it else compareValues((a as AlbertLogic.AlbCh).name.length, (b as AlbertLogic.AlbCh).name.length) }
}
