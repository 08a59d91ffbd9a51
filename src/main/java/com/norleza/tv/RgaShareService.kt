/*
 * Keeps a screen-sharing session alive as a foreground service. onStartCommand registers the
 * instance in `current`, posts an ongoing notification, reads the capture permission result from
 * the intent, scales the display size and hands everything to RgaRtc.start. Without permission
 * data it reports an error on RgaBus and stops. stopCurrent and onDestroy both clear `current`.
 */
package com.norleza.tv

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * Servicio en primer plano de tipo mediaProjection que mantiene viva la
 * compartición de pantalla.
 */
class RgaShareService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        current = this
        // Runs before the permission check, so the notification is posted even when the service
        // then stops on the error path.
        startForegroundWithNotice()

        val rc = intent?.getIntExtra(EXTRA_RESULT_CODE, 0) ?: 0
        @Suppress("DEPRECATION")
        val data: Intent? = intent?.getParcelableExtra(EXTRA_RESULT_DATA)

        if (data == null) {
            RgaBus.evt("error", "Falta el permiso de pantalla.")
            stopSelf()
            // START_NOT_STICKY keeps the system from recreating the service without the permission
            // extras.
            return START_NOT_STICKY
        }

        // Resolución de captura: el lado mayor se limita a 1280 y ambas
        // dimensiones quedan pares para el codificador.
        val dm = resources.displayMetrics
        var w = dm.widthPixels
        var h = dm.heightPixels
        val maxSide = maxOf(w, h)
        if (maxSide > 1280) {
            // Scales both sides by the same factor, e.g. 1080x2340 gives k≈0.547, so 590x1280.
            val k = 1280.0 / maxSide
            w = (w * k).toInt(); h = (h * k).toInt()
        }
        // Integer halving then doubling drops an odd pixel, e.g. 591 becomes 590.
        w = (w / 2) * 2; h = (h / 2) * 2

        RgaRtc.start(this, rc, data, w, h)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // The identity check keeps a destroyed instance from clearing a newer registered one.
        if (current === this) current = null
        super.onDestroy()
    }

    private fun startForegroundWithNotice() {
        val nm = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Asistencia remota", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notif = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Compartiendo tu pantalla")
            .setContentText("Soporte de Solvexa está viendo tu pantalla. Corta la compartición desde el chat.")
            .setSmallIcon(android.R.drawable.presence_video_online)
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(NOTIF_ID, notif)
        }
    }

    companion object {
        const val EXTRA_RESULT_CODE = "rga_rc"
        const val EXTRA_RESULT_DATA = "rga_data"
        const val EXTRA_SESSION = "rga_session"
        private const val CHANNEL_ID = "rga_share"
        private const val NOTIF_ID = 7413

        @Volatile private var current: RgaShareService? = null

        /** Para el servicio en curso, si lo hay. */
        fun stopCurrent() {
            // Nulls `current` right away instead of waiting for onDestroy.
            current?.stopSelf()
            current = null
        }
    }
}
