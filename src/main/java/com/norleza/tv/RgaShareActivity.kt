/*
 * Asks the system for screen-capture consent and, on approval, starts RgaShareService in the
 * foreground with the result code, the consent Intent and the session id. It reports "granted",
 * "denied" or "error" to the page through RgaBus, needs RgaBus.sessionId set beforehand, and
 * finishes itself once the result arrives or setup fails.
 */
package com.norleza.tv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/**
 * Pide el permiso de captura del sistema. Recibe el resultado y pasa el token a [RgaShareService].
 */
class RgaShareActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a session id from the bridge there is nothing to share, so the activity closes
        // without sending any event.
        if (RgaBus.sessionId == null) { finish(); return }
        val mpm = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as? MediaProjectionManager
        if (mpm == null) {
            RgaBus.evt("error", "Este aparato no puede compartir la pantalla.")
            finish(); return
        }
        try {
            @Suppress("DEPRECATION")
            startActivityForResult(mpm.createScreenCaptureIntent(), REQ_CAPTURE)
        } catch (e: Exception) {
            RgaBus.evt("error", "Este aparato no puede compartir la pantalla.")
            finish()
        }
    }

    @Deprecated("startActivityForResult es el mecanismo del permiso de captura")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result for any other request code closes the activity without reporting an event.
        if (requestCode != REQ_CAPTURE) { finish(); return }
        if (resultCode == Activity.RESULT_OK && data != null) {
            val svc = Intent(this, RgaShareService::class.java).apply {
                putExtra("rga_rc", resultCode)
                putExtra("rga_data", data)
                // An empty string is sent if the session id was cleared while the consent dialog
                // was open.
                putExtra("rga_session", RgaBus.sessionId ?: "")
            }
            try {
                ContextCompat.startForegroundService(this, svc)
                RgaBus.evt("granted")
            } catch (e: Exception) {
                RgaBus.evt("error", "La app no pudo iniciar la compartición.")
            }
        } else {
            RgaBus.evt("denied")
        }
        finish()
    }

    companion object {
        private const val REQ_CAPTURE = 7411
    }
}
