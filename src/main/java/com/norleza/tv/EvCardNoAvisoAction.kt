/*
 * Works like EvCardDismissAction, but first calls AlbertStore.setNoAviso with the activity, then
 * dismisses the dialog and accepts the card.
 */
package com.norleza.tv

import android.app.Activity
import android.app.Dialog

    internal class EvCardNoAvisoAction(
        private val activity: Activity,
        private val dlg: Dialog
    ) : () -> Unit {
        override fun invoke() {
            AlbertStore.setNoAviso(activity)
            dlg.dismiss()
            AlbertPanel.acceptEvCard()
        }
    }
