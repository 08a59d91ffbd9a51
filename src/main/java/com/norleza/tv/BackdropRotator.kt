/*
 * Cycles through four category backdrops by crossfading between two stacked ImageViews on the main
 * looper. start posts a tick that repeats every 8 s. Each tick loads the next image into the
 * hidden view, fades it in while the visible one fades out, then swaps roles. stop cancels the
 * tick and any running fades. index and showingA survive stop, so a later start resumes from the
 * last image.
 */
package com.norleza.tv

import android.os.Handler
import android.os.Looper
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView

/**
 * Slow crossfade slideshow of category images over two layered ImageViews.
 * Each backdrop holds, then crossfades into the next category image.
 */
class BackdropRotator(
    private val viewA: ImageView,
    private val viewB: ImageView
) {

    companion object {
        private val IMAGES = intArrayOf(
            R.drawable.backdrop_deportes,
            R.drawable.backdrop_peliculas,
            R.drawable.backdrop_series,
            R.drawable.backdrop_infantil,
        )
        private const val INTERVAL_MS = 8000L   // how long each image holds
        private const val FADE_MS = 1400L       // crossfade duration
    }

    private val handler = Handler(Looper.getMainLooper())
    private var index = 0
    /**
     * True while viewA is the visible view; crossfade flips it after starting each fade.
     */
    private var showingA = true
    private var running = false
    /**
     * Only the first start loads IMAGES[0] into viewA; later starts keep the current image and
     * alphas.
     */
    private var initialized = false

    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            crossfade()
            // The tick reposts itself, so one chain runs until stop removes it.
            handler.postDelayed(this, INTERVAL_MS)
        }
    }

    fun start() {
        if (running) return
        running = true
        if (!initialized) {
            viewA.setImageResource(IMAGES[index])
            viewA.alpha = 1f
            viewB.alpha = 0f
            showingA = true
            initialized = true
        }
        // Clears any leftover posted tick so two chains never run at once.
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, INTERVAL_MS)
    }

    fun stop() {
        running = false
        handler.removeCallbacks(tick)
        viewA.animate().cancel()
        viewB.animate().cancel()
        // Snap to the current image so a cancelled fade doesn't leave both half-visible.
        val current = if (showingA) viewA else viewB
        val other = if (showingA) viewB else viewA
        current.alpha = 1f
        other.alpha = 0f
    }

    private fun crossfade() {
        // Wraps around: with four images, index 3 becomes (3 + 1) % 4 = 0.
        index = (index + 1) % IMAGES.size
        val front = if (showingA) viewA else viewB
        val back = if (showingA) viewB else viewA
        back.setImageResource(IMAGES[index])
        back.animate().alpha(1f).setDuration(FADE_MS).setInterpolator(AccelerateDecelerateInterpolator()).start()
        front.animate().alpha(0f).setDuration(FADE_MS).setInterpolator(AccelerateDecelerateInterpolator()).start()
        showingA = !showingA
    }
}
