/*
 * Gives a variant's channel name, for joining names in buildFixtures.
 */
package com.norleza.tv

internal object VariantChannelName : (AlbertEvents.AlbVariant) -> CharSequence {
    override fun invoke(it: AlbertEvents.AlbVariant): CharSequence = it.ch.name
}
