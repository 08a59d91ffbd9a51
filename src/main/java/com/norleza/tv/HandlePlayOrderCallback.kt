package com.norleza.tv

import android.view.ViewGroup
import android.widget.TextView
import kotlin.jvm.internal.Ref

    internal class HandlePlayOrderCallback(
        private val typingIndex: Int,
        private val typing: TextView?,
        private val queryText: Ref.ObjectRef<String>
    ) : (Boolean) -> Unit {
        override fun invoke(ok: Boolean) {
            // The size check keeps an index that is no longer valid from throwing if the log
            // already shrank.
            if (typingIndex < AlbertStore.displayLog.size) AlbertStore.displayLog.removeAt(typingIndex)
            (typing?.parent as? ViewGroup)?.removeView(typing)
            val cur = AlbertPanel.instance ?: return
            if (!ok) {
                AlbertPanel.sayAsAlbert("No he podido cargar la lista de canales: parece que no hay conexión con el servidor. Revisa tu internet y pídemelo otra vez.")
            } else {
                // The query is read from the shared reference at callback time.
                AlbertPanel.resolvePlayOrder(cur, queryText.element)
            }
        }
    }
