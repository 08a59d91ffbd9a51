package com.norleza.tv

import android.view.ViewGroup
import android.widget.TextView

    internal class HandleEventOrderCallback(
        private val typingMsg: AlbertStore.Msg,
        private val typing: TextView?,
        private val queryText: String,
        private val onNone: (() -> Unit)?,
        private val wantTune: Boolean
    ) : (Boolean) -> Unit {
        override fun invoke(ok: Boolean) {
            // On failure the typing row is removed here and an error is shown.
            if (!ok) {
                // The entry itself is removed wherever it now stands, since lines above it may have
                // gone meanwhile. After a reset it is already gone.
                AlbertStore.displayLog.removeAll { it === typingMsg }
                (typing?.parent as? ViewGroup)?.removeView(typing)
                AlbertPanel.sayAsAlbert("No he podido cargar la cartelera de eventos: parece que no hay conexión con el servidor. Revisa tu internet y pídemelo otra vez.")
            } else {
                // On success the typing row is left for the proceed step to remove.
                AlbertPanel.handleEventOrderProceed(typingMsg, typing, queryText, onNone, wantTune)
            }
        }
    }
