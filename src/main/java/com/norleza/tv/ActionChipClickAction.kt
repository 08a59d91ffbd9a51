/*
 * Echoes the chip's label as a user line, then runs its action; the index is ignored.
 */
package com.norleza.tv

    internal class ActionChipClickAction(
        private val label: String,
        private val fn: () -> Unit
    ) : (Int) -> Unit {
        override fun invoke(index: Int) {
            AlbertPanel.userSay(label)
            fn()
        }
    }
