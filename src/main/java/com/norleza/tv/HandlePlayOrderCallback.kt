package com.norleza.tv

import android.view.ViewGroup
import android.widget.TextView

    internal class HandlePlayOrderCallback(
        private val typingMsg: AlbertStore.Msg,
        private val typing: TextView?,
        private val queryText: String
    ) : (Boolean) -> Unit {
        override fun invoke(ok: Boolean) {
            // The entry itself is removed wherever it now stands, since lines above it may have
            // gone meanwhile. After a reset it is already gone.
            AlbertStore.displayLog.removeAll { it === typingMsg }
            (typing?.parent as? ViewGroup)?.removeView(typing)
            val cur = AlbertPanel.instance ?: return
            if (!ok) {
                AlbertPanel.sayAsAlbert("No he podido cargar la lista de canales: parece que no hay conexión con el servidor. Revisa tu internet y pídemelo otra vez.")
            } else {
                AlbertPanel.resolvePlayOrder(cur, queryText)
            }
        }
    }
