/*
 * Dismisses the given dialog, then accepts the event card through AlbertPanel.
 */
package com.norleza.tv

import android.app.Dialog

    internal class EvCardDismissAction(
        private val dlg: Dialog
    ) : () -> Unit {
        override fun invoke() {
            dlg.dismiss()
            AlbertPanel.acceptEvCard()
        }
    }
