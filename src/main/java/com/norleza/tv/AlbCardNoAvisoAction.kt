/*
 * Calls AlbertStore.setNoAviso for the instance's activity first, then accepts the event card.
 */
package com.norleza.tv

    internal class AlbCardNoAvisoAction(
        private val inst: AlbertPanel.Instance
    ) : () -> Unit {
        override fun invoke() {
            AlbertStore.setNoAviso(inst.activity)
            AlbertPanel.acceptEvCard()
        }
    }
