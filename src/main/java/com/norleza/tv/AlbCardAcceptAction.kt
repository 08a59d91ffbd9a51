/*
 * Stateless action that only accepts the event card through AlbertPanel.
 */
package com.norleza.tv

    internal object AlbCardAcceptAction : () -> Unit {
        override fun invoke() {
            AlbertPanel.acceptEvCard()
        }
    }
