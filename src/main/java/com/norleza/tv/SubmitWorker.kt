/*
 * Streams one chat reply into a placeholder message and its view, retrying once after a
 * four-second wait if the first attempt fails before any order line was handled. The order
 * callback and the final UI block share orderHandled, so handleAnswer runs at most once per
 * request. The final block re-enables input, then either drops the last history turn and writes a
 * failure notice into the placeholder, or passes the full answer on.
 */
package com.norleza.tv

import android.widget.TextView
import java.util.concurrent.atomic.AtomicBoolean

internal class SubmitWorker(
    private val system: String,
    private val histSnapshot: ArrayList<Pair<String, String>>,
    private val token: String,
    private val conv: String,
    private val mid: String,
    private val puesta: Boolean,
    private val orderHandled: AtomicBoolean,
    private val inst: AlbertPanel.Instance,
    private val text: String,
    private val outMsg: AlbertStore.Msg,
    private val outView: TextView?
) : () -> Unit {
    /** The placeholder's index now: lines above it may have gone. Past the end once it is gone. */
    private val outIndex: Int
        get() = AlbertStore.displayLog.indexOfFirst { it === outMsg }.let { if (it < 0) AlbertStore.displayLog.size else it }

    override fun invoke() {
        var answer = ""; var ok: Boolean; var lastPartial = ""
        // Only the first order line reaches handleAnswer; setting the flag also stops the final UI
        // block from handling the answer a second time.
        val onOrd: (String)->Unit = { line ->
            if (!orderHandled.getAndSet(true)) {
                Bg.ui { AlbertPanel.handleAnswer(AlbertPanel.instance ?: inst, line, text, outIndex, outView) }
            }
        }
        // Keeps the newest partial so a stream that fails after an order was handled can still
        // yield text; the view changes only while inst is still the open panel.
        val onDel: (String)->Unit = { partial ->
            lastPartial = partial
            Bg.ui { if (AlbertPanel.instance === inst && !AlbertPanel.isProtocolish(partial)) { outView?.text = AlbertPanel.visiblePart(partial); AlbertPanel.scrollToBottom(inst) } }
            AlbertStore.touchActivity()
        }
        try {
            try {
                answer = AlbertClient.streamChat(system, histSnapshot, token, conv, mid, puesta, onOrd, onDel)
            } catch (e1: Exception) {
                // Once an order went through there is no retry: the last partial becomes the
                // answer, so success depends on whether any text had arrived.
                if (orderHandled.get()) {
                    answer = lastPartial
                } else {
                    // Fallo del primer intento: aviso y un reintento tras una breve espera.
                    Bg.ui {
                        if (AlbertPanel.instance === inst) {
                            AlbertPanel.showNote(inst, "Albert está atendiendo a otra persona. Lo intento de nuevo en unos segundos…")
                            outView?.text = "En espera…"
                        }
                    }
                    try { Thread.sleep(4_000) } catch (_: InterruptedException) {}
                    Bg.ui {
                        if (AlbertPanel.instance === inst) {
                            AlbertPanel.hideNote(inst); outView?.text = "Un momento…"
                        }
                    }
                    // A second failure falls to the outer catch and marks the request as failed.
                    answer = AlbertClient.streamChat(system, histSnapshot, token, conv, mid, puesta, onOrd, onDel)
                }
            }
            // An empty reply counts as a failure.
            ok = answer.isNotEmpty()
        } catch (e: Exception) { ok = false }

        Bg.ui {
            inst.busy = false; inst.sendBtn.isEnabled = true; inst.input.isEnabled = true
            AlbertStore.touchActivity()
            if (!ok) {
                // Sin respuesta: se retira el último turno del historial para permitir reintento.
                if (AlbertStore.hist.isNotEmpty()) AlbertStore.hist.removeAt(AlbertStore.hist.size - 1)
                // outIndex equals the log size once the placeholder is gone, so in that case only
                // the view is updated.
                if (outIndex < AlbertStore.displayLog.size) AlbertStore.displayLog[outIndex] =
                    AlbertStore.Msg(AlbertStore.Role.ALBERT, "Ahora mismo no he podido responder. Inténtalo de nuevo en unos segundos.")
                outView?.text = "Ahora mismo no he podido responder. Inténtalo de nuevo en unos segundos."
                // outView belongs to inst, so a newer panel instance is re-rendered from the log
                // instead.
                AlbertPanel.instance?.let { c -> if (c !== inst) AlbertPanel.renderMessages(c) }
                return@ui
            }
            if (!orderHandled.get()) AlbertPanel.handleAnswer(inst, answer, text, outIndex, outView)
            AlbertPanel.instance?.let { c -> if (c !== inst) AlbertPanel.renderMessages(c) }
        }
    }
}
