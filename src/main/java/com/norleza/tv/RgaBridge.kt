package com.norleza.tv

import android.content.Intent
import android.webkit.JavascriptInterface

/**
 * Puente JavaScript→Android de la compartición de pantalla.
 */
class RgaBridge {

    /** Pide compartir. Abre [RgaShareActivity], que pide el permiso de captura del sistema. */
    @JavascriptInterface
    fun startShare(id: String) {
        if (id.isBlank()) return
        // The session id must be set first, because RgaShareActivity closes when it is null.
        RgaBus.sessionId = id
        // With no attached activity the request is dropped silently.
        val act = RgaBus.activity() ?: return
        // JavascriptInterface calls arrive off the UI thread.
        act.runOnUiThread {
            try {
                act.startActivity(Intent(act, RgaShareActivity::class.java))
            } catch (e: Exception) {
                RgaBus.evt("error", "La app no pudo abrir el permiso de pantalla.")
            }
        }
    }

    /** Respuesta WebRTC (SDP del otro extremo). */
    @JavascriptInterface
    fun remoteAnswer(sdp: String) {
        if (sdp.isBlank()) return
        RgaRtc.setAnswer(sdp)
    }

    @JavascriptInterface
    fun stopShare() {
        RgaRtc.stop()
    }
}
