package com.norleza.tv

import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager

/**
 * Captura de la compartición de pantalla: toma la MediaProjection del permiso concedido, vuelca
 * la pantalla en una pantalla virtual del tamaño pedido y guarda la respuesta del agente.
 * El enlace de vídeo en tiempo real con el navegador del agente (WebRTC) no está incluido.
 */
object RgaRtc {

    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var reader: ImageReader? = null
    private var answer: String? = null

    /** Lo llama [RgaShareService], ya en primer plano, con el permiso de captura concedido. */
    @Synchronized
    fun start(service: Service, resultCode: Int, data: Intent, width: Int, height: Int) {
        release()
        try {
            val mp = service.getSystemService(MediaProjectionManager::class.java)
                ?.getMediaProjection(resultCode, data) ?: throw IllegalStateException("sin proyección")
            projection = mp
            // Android 14 exige el callback antes de capturar; llega cuando el sistema corta la captura.
            mp.registerCallback(object : MediaProjection.Callback() {
                override fun onStop() { stop() }
            }, null)
            val ir = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
            reader = ir
            display = mp.createVirtualDisplay("rga", width, height, service.resources.displayMetrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, ir.surface, null, null)
            RgaBus.evt("started")
        } catch (e: Exception) {
            release()
            RgaShareService.stopCurrent()
            RgaBus.evt("error", "No se pudo capturar la pantalla.")
        }
    }

    /** Respuesta SDP del agente, que llega desde la página. */
    @Synchronized
    fun setAnswer(sdp: String) {
        answer = sdp
    }

    /** Termina la compartición: suelta la captura y para el servicio. */
    @Synchronized
    fun stop() {
        RgaShareService.stopCurrent()
        if (projection == null) return
        release()
        RgaBus.evt("stopped")
    }

    private fun release() {
        // Se limpia antes de parar la proyección, para que su onStop no vuelva a entrar aquí.
        val mp = projection
        projection = null
        display?.release(); display = null
        reader?.close(); reader = null
        answer = null
        mp?.stop()
    }
}
