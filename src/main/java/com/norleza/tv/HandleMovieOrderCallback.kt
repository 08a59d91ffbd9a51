/*
 * Callback for the movie catalog load: it removes the typing indicator in every case, then either
 * reports the failed connection or resolves the movie query on the current panel instance.
 */
package com.norleza.tv

import android.view.ViewGroup
import android.widget.TextView

    internal class HandleMovieOrderCallback(
        private val typingMsg: AlbertStore.Msg,
        private val typing: TextView?,
        private val queryText: String
    ) : (Boolean) -> Unit {
        override fun invoke(ok: Boolean) {
            AlbertStore.displayLog.removeAll { it === typingMsg }
            (typing?.parent as? ViewGroup)?.removeView(typing)
            // With no current instance, neither reply is given, though the indicator is already
            // removed.
            val cur = AlbertPanel.instance ?: return
            if (!ok) {
                AlbertPanel.sayAsAlbert("No he podido cargar el catálogo de películas: parece que no hay conexión con el servidor. Revisa tu internet y pídemelo otra vez.")
            } else {
                AlbertPanel.resolveMovieOrder(cur, queryText)
            }
        }
    }
