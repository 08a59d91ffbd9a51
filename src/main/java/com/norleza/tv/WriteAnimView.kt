package com.norleza.tv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.Typeface
import android.os.SystemClock
import android.view.Choreographer
import android.view.View
import kotlin.math.ceil
import kotlin.math.sqrt

/**
 * Draws the bold RAGER wordmark being hand-WRITTEN left-to-right by a glowing
 * marker tip, with a small lift between strokes.
 *
 * How it reads as handwriting instead of a "reveal":
 *  - The tip only ever traces the continuous, pressed-down part of the letters.
 *  - Between strokes the tip LIFTS: it moves through the air to the next
 *    stroke's start, then presses back down to write it.
 *
 * Mechanism: draw the word once, then draw opaque "pen stamps" into a mask along
 * the pen path and show the word via DST_IN — so the ink follows the tip and the
 * rest of the word never appears early (only the actually-pressed parts show).
 *
 * Everything is laid out in a 1280x400 design space that is scaled to the view.
 */
class WriteAnimView(context: Context) : View(context) {

    companion object {
        // Design space (16:5 = 1280x400).
        private const val VW = 1280f
        private const val VH = 400f
        private const val FS = 300f               // font size in design units
        private val BRAND_RED = Color.rgb(229, 57, 53)
        private const val PEN_R = 30f
        private const val WORD = "RAGER"

        private const val TOTAL_MS = 3500f          // total write time for the word
        private const val LIFT_MS = 110f           // pen travel+down for each lift between strokes

        // Pen trajectories per letter, in normalized 0..1 (x = fraction of the
        // letter's advance width from its left pen x; y = fraction of cap height
        // above the baseline). Points define continuous (pressed-down) strokes;
        // the pen LIFTS between strokes, within a letter and between letters.
        private val PEN_PATHS: Map<Char, List<List<Pair<Float, Float>>>> = mapOf(
            'R' to listOf(
                listOf(0.10f to 1.00f, 0.10f to 0.00f),                          // stem
                listOf(0.10f to 0.03f, 0.48f to 0.00f, 0.76f to 0.08f,
                       0.88f to 0.26f, 0.80f to 0.44f, 0.52f to 0.52f,
                       0.10f to 0.52f),                                           // bowl
                listOf(0.46f to 0.52f, 0.66f to 0.74f, 0.88f to 1.00f)           // leg
            ),
            'A' to listOf(
                listOf(0.02f to 1.00f, 0.28f to 0.48f, 0.50f to 0.00f,
                       0.74f to 0.48f, 0.98f to 1.00f),                           // one stroke
                listOf(0.24f to 0.68f, 0.76f to 0.68f)                            // crossbar (lift -> draw)
            ),
            'G' to listOf(
                // Open C from the upper-right (crossbar tip), around the top/left,
                // down, along the bottom, up to the bottom-right, then a small
                // inward kick to mark the crossbar — pen never lifts mid-letter.
                listOf(0.88f to 0.16f, 0.64f to 0.03f, 0.36f to 0.00f, 0.14f to 0.14f,
                       0.04f to 0.42f, 0.09f to 0.72f, 0.28f to 0.94f, 0.56f to 1.00f,
                       0.82f to 0.93f, 0.93f to 0.74f, 0.93f to 0.60f, 0.56f to 0.60f)
            ),
            'E' to listOf(
                listOf(0.14f to 0.00f, 0.14f to 1.00f),                          // stem (top->bottom)
                listOf(0.14f to 0.02f, 0.84f to 0.02f),                          // top bar (lift -> draw)
                listOf(0.14f to 0.50f, 0.74f to 0.50f),                          // middle bar (lift -> draw)
                listOf(0.14f to 0.98f, 0.86f to 0.98f)                           // bottom bar (lift -> draw)
            )
        )
    }

    private var running = false
    /**
     * Once set, this hides the marker tip, leaving only the finished word.
     */
    private var finished = false
    private var startMs = 0L
    private var totalDur = 0f
    private var onDone: (() -> Unit)? = null

    // Whole-word rendering
    private var wordBitmap: Bitmap? = null     // RAGER drawn whole, brand font, red
    private var maskBitmap: Bitmap? = null     // opaque where pen has been
    private var maskCanvas: Canvas? = null

    // Flattened timeline segments
    private class Seg(val lift: Boolean, val from: FloatArray?, val to: FloatArray, val len: Float, var dur: Float = 0f)
    private var segs: List<Seg> = emptyList()

    /**
     * When null, the next pressed frame stamps a single dot instead of a line from an old point.
     */
    private var lastStamp: FloatArray? = null
    private var penPos: FloatArray? = null     // current tip position (design units)
    private var penDrawing = false             // true if the tip is pressed down (ink)

    private val stampPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val maskPaint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN) }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val corePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }

    /**
     * The tip's glow uses setShadowLayer on a circle, which hardware acceleration only draws on
     * newer API levels; a software layer keeps the glow visible everywhere.
     */
    init { setLayerType(LAYER_TYPE_SOFTWARE, null) }

    /** Build the word raster + the full timeline (strokes + lifts). */
    private fun buildPlan() {
        val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = BrandFont.typeface(context) ?: Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textSize = FS
            color = BRAND_RED
        }
        // Measure each letter's advance + overall width, center the word.
        val letterW = WORD.map { tp.measureText(it.toString()) }
        // Negative tracking pulls letters 6 units closer, so five letters are 24 units narrower in
        // total.
        val track = -6f
        val wordW = letterW.sum() + track * (WORD.length - 1)
        val bounds = Rect(); tp.getTextBounds("R", 0, 1, bounds)
        val capHeight = bounds.height().toFloat()
        // This centres the cap height vertically: for a 200-unit cap height, the baseline is at
        // 200 + 100 = 300.
        val baseline = (VH / 2f) + capHeight / 2f
        var x = (VW - wordW) / 2f
        val penX = FloatArray(WORD.length)       // pen x at the start of each letter
        for (i in WORD.indices) { penX[i] = x; x += letterW[i] + track }

        // Prerender the whole word.
        wordBitmap = Bitmap.createBitmap(VW.toInt(), VH.toInt(), Bitmap.Config.ARGB_8888).also {
            val c = Canvas(it)
            for (i in WORD.indices) c.drawText(WORD[i].toString(), penX[i], baseline, tp)
        }
        maskBitmap = Bitmap.createBitmap(VW.toInt(), VH.toInt(), Bitmap.Config.ARGB_8888)
        maskCanvas = Canvas(maskBitmap!!)

        // Scale each letter's normalized path to design units.
        // nx in [0,1] maps to the letter's advance width starting at penX[i];
        // ny = 1 is the baseline (pen on the line), 0 is the cap top.
        val strokes = ArrayList<List<FloatArray>>()
        for (i in WORD.indices) {
            // A letter without a pen path adds no strokes but still takes up its advance width.
            for (path in PEN_PATHS[WORD[i]].orEmpty()) {
                strokes.add(path.map { (nx, ny) ->
                    floatArrayOf(penX[i] + nx * letterW[i], baseline - (1f - ny) * capHeight)
                })
            }
        }

        // Flatten into segments: every stroke starts with a (lift) travel
        // segment from the previous stroke's end, followed by one
        // (pressed-down, writing) segment per pair of consecutive points.
        val flat = ArrayList<Seg>()
        var prevLast: FloatArray? = null
        var drawLen = 0f
        for (stroke in strokes) {
            // Each stroke is preceded by a zero-length lift from the previous stroke's end. For
            // the first stroke, from is null and it later gets 0 ms.
            flat.add(Seg(true, prevLast, stroke[0], 0f)) // lift (no-op for the very start)
            for (k in 1 until stroke.size) {
                val dx = stroke[k][0] - stroke[k - 1][0]
                val dy = stroke[k][1] - stroke[k - 1][1]
                val len = sqrt(dx * dx + dy * dy)
                flat.add(Seg(false, stroke[k - 1], stroke[k], len))
                drawLen += len
            }
            prevLast = stroke.last()
        }

        // Distribute time: a fixed LIFT_MS budget per real lift is reserved for
        // the lift transitions; the rest is spread over the actual drawing
        // proportional to length. The lift before the first stroke gets 0.
        val nLifts = flat.count { it.lift && it.from != null }
        // With RAGER there are 13 strokes and 12 real lifts: 12 * 110 = 1320 ms, leaving 2180 ms
        // of drawing, so the total is 3500 ms. The 900 ms floor only matters if lifts exceed 2600
        // ms, and then the total runs past TOTAL_MS.
        val drawBudget = (TOTAL_MS - nLifts * LIFT_MS).coerceAtLeast(900f)
        for (s in flat) {
            s.dur = if (s.lift) (if (s.from != null) LIFT_MS else 0f)
                    else if (drawLen > 0f) s.len * drawBudget / drawLen else 0f
        }
        segs = flat
        totalDur = flat.sumOf { it.dur.toDouble() }.toFloat()
    }

    fun start(onDone: () -> Unit) {
        if (running) return
        // The plan lives in the fixed 1280x400 design space, so it is built once and does not
        // depend on the view size.
        if (wordBitmap == null) buildPlan()
        // A replay starts from a clean page, without the ink of an earlier run.
        maskBitmap?.eraseColor(Color.TRANSPARENT)
        this.onDone = onDone
        finished = false
        lastStamp = null
        penPos = null
        startMs = SystemClock.uptimeMillis()
        running = true
        Choreographer.getInstance().postFrameCallback(frameCallback)
    }

    fun stop() {
        running = false
        Choreographer.getInstance().removeFrameCallback(frameCallback)
    }

    private val frameCallback = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            if (!running) return
            stepFrame()
            if (running) Choreographer.getInstance().postFrameCallback(this)
        }
    }

    private fun stamp(x: Float, y: Float) { maskCanvas?.drawCircle(x, y, PEN_R, stampPaint) }

    private fun stepFrame() {
        val elapsed = (SystemClock.uptimeMillis() - startMs).toFloat()
        val complete = elapsed >= totalDur

        // Find where the tip is along the timeline.
        var acc = 0f
        var pos: FloatArray? = null
        var drawing = false
        for ((i, s) in segs.withIndex()) {
            // Past the end of the timeline, the last segment catches the lookup instead of leaving
            // pos unset.
            if (elapsed <= acc + s.dur || i == segs.lastIndex) {
                // Zero-length segments, such as the opening lift, count as already finished, which
                // also avoids dividing by zero.
                val f = if (s.dur > 0f) ((elapsed - acc) / s.dur).coerceAtMost(1f) else 1f
                // The opening lift has no start point, so pos stays null and no tip or ink shows
                // until the first stroke begins.
                if (s.from != null) {
                    pos = floatArrayOf(s.from[0] + (s.to[0] - s.from[0]) * f,
                                       s.from[1] + (s.to[1] - s.from[1]) * f)
                    drawing = !s.lift
                }
                break
            }
            acc += s.dur
        }
        // On completion the tip snaps to the final point, inking the rest of a final stroke.
        if (complete && segs.isNotEmpty()) { pos = segs.last().to; drawing = !segs.last().lift }

        if (pos != null && drawing) {
            // Pen is pressed: stamp ink interpolated from the last pressed point.
            val prev = lastStamp
            if (prev != null) {
                val dx = pos[0] - prev[0]; val dy = pos[1] - prev[1]
                val dist = sqrt(dx * dx + dy * dy)
                // Stamps are spaced at most half a pen radius apart so the overlapping circles
                // form a solid line. For example, a 45-unit move gives ceil(45 / 15) = 3 stamps 15
                // units apart.
                val steps = ceil(dist / (PEN_R * 0.5f)).toInt().coerceAtLeast(1)
                for (s in 1..steps) stamp(prev[0] + dx * s / steps, prev[1] + dy * s / steps)
            } else {
                // This is the first pressed frame after a lift or a start, so there is no previous
                // point to join from.
                stamp(pos[0], pos[1])
            }
            lastStamp = pos
        } else if (pos != null) {
            // Lifted (traveling through the air): break the ink so the next
            // stroke doesn't stamp a connecting line.
            lastStamp = null
        }
        penPos = pos
        penDrawing = drawing
        invalidate()

        if (complete) {
            // Clearing running stops the frame callback from posting itself again.
            running = false; finished = true
            val cb = onDone; onDone = null
            post { cb?.invoke() }   // run the callback after this frame, off the frame callback
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val wb = wordBitmap ?: return
        val mb = maskBitmap ?: return
        // Scaling is non-uniform, so a view that is not 16:5 stretches the word.
        val sx = width / VW
        val sy = height / VH

        // The whole word, composited in a layer so DST_IN can mask it to the pen path.
        canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
        canvas.scale(sx, sy)
        canvas.drawBitmap(wb, 0f, 0f, null)              // whole word (transparent bg)
        canvas.drawBitmap(mb, 0f, 0f, maskPaint)         // show only where the pen drew

        // The glowing marker tip at the pen position.
        penPos?.let { p ->
            if (!finished) {
                // Outer glow: solid while pressed, translucent while lifted.
                dotPaint.color = if (penDrawing) 0xFFFF6F66.toInt() else 0x8CFF6F66.toInt()
                // Shadow radius and circle sizes are in design units because the canvas is already
                // scaled.
                dotPaint.setShadowLayer(34f, 0f, 0f, 0xF2FF5147.toInt())
                canvas.drawCircle(p[0], p[1], PEN_R * 0.42f, dotPaint)
                dotPaint.clearShadowLayer()
                canvas.drawCircle(p[0], p[1], PEN_R * 0.16f, corePaint)   // bright core
            }
        }
        canvas.restore()
    }

    /**
     * Removing the frame callback here keeps the Choreographer from driving a detached view.
     */
    override fun onDetachedFromWindow() { stop(); super.onDetachedFromWindow() }
}
