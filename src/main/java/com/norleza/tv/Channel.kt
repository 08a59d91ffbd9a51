/*
 * Holds one channel; number, set later, is ignored by equals, hashCode and copy.
 */
package com.norleza.tv

data class Channel(
    val streamId: Int,
    val name: String,
    val iconUrl: String,
    val categoryId: String
) {
    var number: Int = 0
}
