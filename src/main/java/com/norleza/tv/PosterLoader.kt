package com.norleza.tv

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.net.HttpURLConnection
import java.net.URL

/**
 * Baja una URL a Bitmap y convierte la portada en:
 *  - showcaseOf(): portada reducida a 720px de ancho como máximo, con un
 *    blur de caja suave (radio 2).
 *  - backdropOf(): fondo difuminado (dos pasadas de caja de radio 12 sobre
 *    un thumbnail encogido).
 * Cache LRU de bitmaps.
 */
object PosterLoader {

    /**
     * sizeOf returns byteCount, so the limit is 16 MiB of bitmap memory, not 16 entries.
     */
    private val cache = object : LruCache<String, Bitmap>(16 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    /** Descarga (o toma de cache) la portada. Null si falla o no es imagen. */
    fun fetch(url: String): Bitmap? {
        cache[url]?.let { return it }
        return try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 4000
                readTimeout = 6000
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", "Rager/0.1")
            }
            // Non-2xx responses return null and are not cached, so a later call tries again.
            if (conn.responseCode !in 200..299) {
                conn.disconnect()
                return null
            }
            val bytes = try { conn.inputStream.use { it.readBytes() } } finally { conn.disconnect() }
            // Checked after the whole body is read; empty bodies and bodies over 3 MiB return
            // null.
            if (bytes.isEmpty() || bytes.size > 3 * 1024 * 1024) return null
            // Decodes at half width and half height: 1000x1500 becomes 500x750, and that reduced
            // bitmap is what gets cached.
            val opts = BitmapFactory.Options().apply { inSampleSize = 2 }
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) ?: return null
            cache.put(url, bmp)
            bmp
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Reduce la portada a 720px de ancho si es más ancha y le aplica un blur
     * de caja suave.
     */
    fun showcaseOf(src: Bitmap): Bitmap {
        val maxW = 720
        val base = if (src.width > maxW) {
            // Multiplying first keeps integer precision: 1440x2160 gives 2160*720/1440 = 1080.
            // Very wide images round to 0, hence the floor of 1.
            val h = (src.height * maxW / src.width).coerceAtLeast(1)
            Bitmap.createScaledBitmap(src, maxW, h, true)
        } else src
        return boxBlur(base, 2)
    }

    /**
     * Fondo difuminado: encoge la portada a thumbnail de 160px de ancho y
     * aplica dos pasadas de caja radio 12.
     */
    fun backdropOf(src: Bitmap): Bitmap {
        val targetW = 160
        // Width is always 160, so narrower sources are enlarged. Height keeps the aspect ratio up
        // to 320: 500x750 gives 240, but taller ratios get squashed.
        val targetH = (src.height * targetW / src.width).coerceIn(1, 320)
        val small = Bitmap.createScaledBitmap(src, targetW, targetH, true)
        return boxBlur(boxBlur(small, 12), 12)
    }

    // Blur de caja horizontal + vertical (O(n) por pasada, independiente del radio).
    private fun boxBlur(src: Bitmap, radius: Int): Bitmap {
        val w = src.width
        val h = src.height
        // Returns src itself, not a copy.
        if (radius <= 0 || w == 0 || h == 0) return src
        val px = IntArray(w * h)
        src.getPixels(px, 0, w, 0, 0, w, h)
        val tmp = IntArray(w * h)
        val div = radius * 2 + 1
        // Horizontal.
        for (y in 0 until h) {
            val row = y * w
            var ra = 0L; var rr = 0L; var rg = 0L; var rb = 0L
            for (i in -radius..radius) {
                // Clamped indexes repeat the edge pixel, so every window averages exactly div
                // samples.
                val c = px[row + i.coerceIn(0, w - 1)]
                ra += (c ushr 24 and 0xFF).toLong()
                rr += (c ushr 16 and 0xFF).toLong()
                rg += (c ushr 8 and 0xFF).toLong()
                rb += (c and 0xFF).toLong()
            }
            for (x in 0 until w) {
                tmp[row + x] = ((ra / div).toInt() shl 24) or ((rr / div).toInt() shl 16) or
                    ((rg / div).toInt() shl 8) or (rb / div).toInt()
                // The window slides by dropping x-radius and adding x+radius+1, so each step costs
                // the same for any radius.
                val out = px[row + (x - radius).coerceIn(0, w - 1)]
                ra -= out ushr 24 and 0xFF; rr -= out ushr 16 and 0xFF
                rg -= out ushr 8 and 0xFF; rb -= out and 0xFF
                val inn = px[row + (x + radius + 1).coerceIn(0, w - 1)]
                ra += inn ushr 24 and 0xFF; rr += inn ushr 16 and 0xFF
                rg += inn ushr 8 and 0xFF; rb += inn and 0xFF
            }
        }
        // The vertical pass reads tmp, so each channel, alpha included, gets a (2r+1)x(2r+1) box
        // average.
        val out = IntArray(w * h)
        // Vertical.
        for (x in 0 until w) {
            var ra = 0L; var rr = 0L; var rg = 0L; var rb = 0L
            for (i in -radius..radius) {
                val c = tmp[i.coerceIn(0, h - 1) * w + x]
                ra += (c ushr 24 and 0xFF).toLong()
                rr += (c ushr 16 and 0xFF).toLong()
                rg += (c ushr 8 and 0xFF).toLong()
                rb += (c and 0xFF).toLong()
            }
            for (y in 0 until h) {
                out[y * w + x] = ((ra / div).toInt() shl 24) or ((rr / div).toInt() shl 16) or
                    ((rg / div).toInt() shl 8) or (rb / div).toInt()
                val o = tmp[(y - radius).coerceIn(0, h - 1) * w + x]
                ra -= o ushr 24 and 0xFF; rr -= o ushr 16 and 0xFF
                rg -= o ushr 8 and 0xFF; rb -= o and 0xFF
                val inn = tmp[(y + radius + 1).coerceIn(0, h - 1) * w + x]
                ra += inn ushr 24 and 0xFF; rr += inn ushr 16 and 0xFF
                rg += inn ushr 8 and 0xFF; rb += inn and 0xFF
            }
        }
        val res = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        res.setPixels(out, 0, w, 0, 0, w, h)
        return res
    }
}
