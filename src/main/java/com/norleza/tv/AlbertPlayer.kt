package com.norleza.tv

import android.app.Activity
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.max

/**
 * Botonera used during playback. Two different bindings depending on the
 * device form factor:
 *   · PHONE: floating layer over the playing video with two buttons
 *     (correct event / incorrect event).
 *   · TV/BOX: nothing rendered here — AlbertPanel.show/attachBubble
 *     create the panel instead.
 */
object AlbertPlayer {

    /**
     * Only the activity stored here can clear it in detach(), so an older player detaching late
     * cannot wipe a newer player's state.
     */
    private var host: PlayerActivity? = null

    /** Activity that hosts the current live ALBERT session, or null. */
    fun hostActivity(): Activity? = host
    private var layer: LinearLayout? = null
    private var layerLabel: TextView? = null
    private var layerLp: FrameLayout.LayoutParams? = null
    /** Base bottom margin (px) for the phone ALBERT layer. */
    private var layerBaseMarginPx = 0

    fun attach(activity: PlayerActivity) {
        // With no live session nothing is bound: host keeps its previous value and no layer or
        // panel is created.
        if (AlbertStore.nowSession == null) return
        host = activity
        AlbertStore.playerSkipHandler = { sid ->
            if (sid > 0) activity.albertPlayStream(sid)
        }
        if (!UiScale.isHandset(activity)) {
            AlbertPanel.show(activity, true)
            AlbertPanel.attachBubble(activity)
        } else {
            buildLayer(activity)
        }
    }

    /** Cleans up everything attached to this host. */
    fun detach(activity: PlayerActivity) {
        // Identity check: a detach from any activity other than the current host is ignored.
        if (host !== activity) return
        host = null
        layer = null
        layerLabel = null
        layerLp = null
        AlbertStore.playerSkipHandler = null
        if (AlbertPanel.isOpen()) AlbertPanel.close()
        AlbertStore.disarmSession()  // user left the player → break the chain
    }

    /** Someone else started a channel — if it is not the one ALBERT was
     *  playing, disarm the session. */
    fun onExternalPlay(streamId: Int) {
        val sess = AlbertStore.nowSession ?: return
        // Replaying the channel the session already shows keeps the session armed; the ids are
        // compared as strings.
        if (sess.current?.id == streamId.toString()) return
        // The user deliberately chose another channel: kill the session.
        AlbertStore.disarmSession()
        hideLayer()
        AlbertPanel.onSessionDisarmed()
    }

    /** Called when the ALBERT session was just disarmed. */
    fun onSessionGone() { hideLayer() }
    /** Quick close: hides the phone layer without touching the session. */
    fun hideLayer() { layer?.visibility = View.GONE }

    fun refreshLayer() {
        val sess = AlbertStore.nowSession
        val view = layer ?: return
        // Without a session the layer is hidden rather than left showing a stale label.
        if (sess == null) { view.visibility = View.GONE; return }
        val cur = sess.current
        // For example "Albert te puso: <label> · <name>"; the " · <name>" part is dropped when
        // there is no current stream.
        layerLabel?.text = "Albert te puso: ${sess.label}" + (cur?.let { " · ${it.name}" } ?: "")
        view.visibility = View.VISIBLE
    }

    /** Keeps the phone layer visible while a session is active; the
     *  controller's visibility value itself is not used. */
    fun onControllerVisibility(visibility: Int) {
        val view = layer ?: return
        view.visibility = if (AlbertStore.nowSession == null) View.GONE else View.VISIBLE
    }

    /** Adjust the layer's bottom margin so the buttons sit right over the
     *  video's black-bar edge, never below the base margin. */
    fun onVideoFrame(viewW: Int, viewH: Int, videoW: Int, videoH: Int, pixelWidthHeightRatio: Float) {
        val lp = layerLp ?: return
        val act = host ?: return
        // Zero or negative sizes mean the size is not known yet. Returning here also avoids a
        // division by zero below.
        if (viewW <= 0 || viewH <= 0) return
        if (videoW <= 0 || videoH <= 0) return
        // Displayed width accounts for the pixel aspect ratio.
        val displayW = videoW * pixelWidthHeightRatio
        if (displayW <= 0f) return
        // Fit-inside scale. Example: a 1080x2340 view with a 1920x1080 video at ratio 1 gives
        // scale = min(0.5625, 2.167) = 0.5625.
        val scale = minOf(viewW / displayW, viewH.toFloat() / videoH)
        val contentH = videoH * scale
        // Continuing the example: contentH is 607.5, so the band is (2340 - 607.5) / 2 = 866 px.
        val bandPx = ((viewH - contentH) / 2).toInt()
        // Park the layer 16dp above the band edge.
        val above = (16 * act.resources.displayMetrics.density).toInt()
        // At density 3, above is 48 and the base is 288, so want = max(288, 914) = 914.
        val want = max(layerBaseMarginPx, bandPx + above)
        // An unchanged margin skips requestLayout and its layout pass.
        if (lp.bottomMargin == want) return
        lp.bottomMargin = want
        layer?.requestLayout()
    }

    /** PHONE: build a minimal floating layer (two buttons over the video). */
    private fun buildLayer(activity: PlayerActivity) {
        val root = activity.findViewById<FrameLayout>(android.R.id.content) ?: return
        // The layer goes into the first child of the content view. If either is missing, nothing
        // is built and layer stays null, so every later layer call returns early.
        val content = root.getChildAt(0) as? ViewGroup ?: return
        fun dp(v: Float): Int = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, v, activity.resources.displayMetrics).toInt()

        val wrap = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(12f), dp(10f), dp(12f), dp(10f))
        }

        // Title: the event Albert put on.
        val label = TextView(activity).apply {
            setTextColor(0xFFF8F8FA.toInt())
            textSize = 14f
            gravity = Gravity.CENTER
            setShadowLayer(4f, 0f, 1f, 0xFF000000.toInt())
        }
        wrap.addView(label, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        // Two buttons on their own row with vertical margin when stacked.
        val row = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, dp(9f), 0, 0)
        }
        fun btn(text: String, bg: Int) = Button(activity).apply {
            this.text = text
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 15.5f
            typeface = Typeface.DEFAULT_BOLD
            setBackgroundResource(bg)
            setPadding(dp(18f), dp(12f), dp(18f), dp(12f))
            // The buttons react to taps only and do not take focus.
            isFocusable = false
        }
        val bGood = btn("Evento Correcto", R.drawable.bg_ev_yes)
        bGood.setOnClickListener { AlbertPanel.albConfirm() }
        row.addView(bGood, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        val bBad = btn("Evento Incorrecto", R.drawable.bg_ev_no)
        bBad.setOnClickListener { AlbertPanel.albSkip() }
        row.addView(bBad, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(10f)
        })
        wrap.addView(row, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        val lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
            // Base 96dp margin; onVideoFrame may raise it above the video's black band.
            layerBaseMarginPx = dp(96f)
            bottomMargin = layerBaseMarginPx
        }
        content.addView(wrap, lp)
        layer = wrap
        layerLabel = label
        layerLp = lp
        // Fills in the label and sets the first visibility from the current session.
        refreshLayer()
    }

}
