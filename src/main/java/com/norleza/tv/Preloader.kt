package com.norleza.tv

import android.os.Handler
import android.os.Looper

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Precarga el stream del canal enfocado tras 600ms de foco. Al perder el foco
 * cancela la precarga pendiente o suelta la conexión ya abierta de ese canal.
 */
object Preloader {
    private val main = Handler(Looper.getMainLooper())
    private val pool = Executors.newSingleThreadExecutor { r -> Thread(r, "rager-preloader").apply { isDaemon = true } }

    /**
     * -1 means no channel is being warmed. It is compared against streamId.
     */
    @Volatile private var currentId = -1
    @Volatile private var stopFlag = AtomicBoolean()
    private var pending: Runnable? = null

    /** Programa la precarga del canal enfocado. */
    fun focus(ch: Channel) {
        cancelPending()
        // Refocusing the channel that is already warmed does nothing and keeps its connection
        // open.
        if (ch.streamId == currentId) return
        val r = Runnable { warm(ch) }
        pending = r
        main.postDelayed(r, 600L) // solo focos de más de 600ms
    }

    /** Al perder el foco: si ese canal no está precargado, cancela la pendiente. */
    fun unfocus(ch: Channel) {
        if (pending != null && currentId != ch.streamId) cancelPending()
        // Al salir, suelta el stream precargado (no acumular conexiones).
        if (currentId == ch.streamId) cancel()
    }

    private fun cancelPending() { pending?.let { main.removeCallbacks(it) }; pending = null }

    fun cancel() {
        // Each job reads its own stop flag. Its read loop ends at the next check, once the current
        // read returns.
        cancelPending(); stopFlag.set(true); currentId = -1
    }

    private fun warm(ch: Channel) {
        pending = null
        // Stops the earlier warm-up so only one stream is held. The single-thread pool runs a new
        // job only after the previous one finishes.
        cancel() // un solo stream precargado vivo
        val url = resolveUrl(ch) ?: return
        // Set before the job starts so that unfocus can already release this channel.
        currentId = ch.streamId
        val stop = AtomicBoolean().also { stopFlag = it }
        pool.execute {
            var conn: HttpURLConnection? = null
            try {
                conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 5000; readTimeout = 8000
                    instanceFollowRedirects = true
                    setRequestProperty("User-Agent", "RagerTV")
                }
                conn.connect()
                val input = conn.inputStream
                val buf = ByteArray(32 * 1024)
                var total = 0
                // Caps the warm-up at 393,216 bytes, which takes at least twelve 32 KiB reads.
                val maxBytes = 384 * 1024 // ~400KB precarga de buffer inicial
                val deadline = System.currentTimeMillis() + 6000
                while (!stop.get() && total < maxBytes && System.currentTimeMillis() < deadline) {
                    val n = input.read(buf)
                    if (n < 0) break
                    total += n
                }
            } catch (e: Exception) { /* abortar silencioso */ }
            finally {
                disconnectQuietly(conn)
                // Clears the id only if no other channel has taken over in the meantime.
                if (currentId == ch.streamId) currentId = -1
            }
        }
    }

    private fun disconnectQuietly(c: HttpURLConnection?) { try { c?.disconnect() } catch (e: Exception) {} }

    // Resolución de URL reutiliza el mapa de demo + cliente real.
    private fun resolveUrl(ch: Channel): String? =
        if (AppData.demoMode) AppData.demoStreamUrls[ch.streamId] else AppData.client?.streamUrl(ch.streamId)
}
