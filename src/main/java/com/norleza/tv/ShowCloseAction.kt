/*
 * Stateless action that only closes AlbertPanel.
 */
package com.norleza.tv

    internal object ShowCloseAction : () -> Unit {
        override fun invoke() {
            AlbertPanel.close()
        }
    }
