package com.norleza.tv

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView

/**
 * Rotación crossfade de bitmaps. Dos ImageView se alternan (A→B→A...) a
 * alpha 0↔1 con AccelerateDecelerate (~1.4 s de fundido) cada ~8 s.
 */
class PosterRotator(
    private val viewA: ImageView,
    private val viewB: ImageView,
) {
    companion object {
        private const val INTERVAL_MS = 8_000L
        private const val FADE_MS = 1_400L
    }

    /**
     * Uses the main looper so ticks run on the UI thread, where the views are changed.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var bitmaps: List<Bitmap> = emptyList()
    private var index = 0
    private var showingA = true
    private var running = false

    /** Se invoca con el índice del frame visible. */
    var onShow: ((Int) -> Unit)? = null

    /**
     * Resets to frame 0 on viewA without touching the running state. An empty list leaves the
     * views as they were.
     */
    fun setBitmaps(list: List<Bitmap>) {
        bitmaps = list
        index = 0
        if (list.isNotEmpty()) {
            viewA.setImageBitmap(list[0])
            viewA.alpha = 1f
            viewB.alpha = 0f
            showingA = true
            onShow?.invoke(0)
        }
    }

    fun start() {
        // With fewer than two frames there is nothing to rotate, so it stays stopped.
        if (running || bitmaps.size < 2) return
        running = true
        // Clears any pending tick so only one repost chain exists.
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, INTERVAL_MS)
    }

    fun stop() {
        running = false
        handler.removeCallbacks(tick)
        viewA.animate().cancel()
        viewB.animate().cancel()
    }

    /** True cuando hay 2+ frames. */
    fun isReady() = bitmaps.size >= 2

    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            crossfade()
            handler.postDelayed(this, INTERVAL_MS)
        }
    }

    private fun crossfade() {
        if (bitmaps.size < 2) return
        // Wraps to 0 after the last frame.
        index = (index + 1) % bitmaps.size
        val nextIndex = index
        val from = if (showingA) viewA else viewB
        val to = if (showingA) viewB else viewA
        to.setImageBitmap(bitmaps[nextIndex])
        // Both fades run in parallel for FADE_MS. showingA flips when the fade starts, not when it
        // ends.
        to.animate().alpha(1f).setDuration(FADE_MS).setInterpolator(AccelerateDecelerateInterpolator()).start()
        from.animate().alpha(0f).setDuration(FADE_MS).setInterpolator(AccelerateDecelerateInterpolator()).start()
        showingA = !showingA
        onShow?.invoke(nextIndex)
    }
}
