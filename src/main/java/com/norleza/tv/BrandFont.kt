package com.norleza.tv

import android.content.Context
import android.graphics.Typeface
import android.widget.TextView

/** The app's Nunito typeface (bundled asset font), parsed ONCE and memoized. */
object BrandFont {

    @Volatile private var cached: Typeface? = null

    /** Fetch (and cache) the bundled Nunito typeface. Null if the asset is
     *  missing/unreadable so callers keep the system default instead of crashing. */
    fun typeface(context: Context): Typeface? {
        // Double-checked locking: @Volatile makes the cached Typeface visible to other threads
        // without locking.
        cached?.let { return it }
        synchronized(this) {
            cached?.let { return it }
            return try {
                Typeface.createFromAsset(context.assets, "fonts/nunito_black.ttf").also { cached = it }
            } catch (_: Exception) {
                // A failure is not cached, so every later call tries to load the asset again.
                null
            }
        }
    }

    /** Apply the brand font to a TextView (no-op if the asset is missing). */
    fun applyTo(view: TextView) {
        typeface(view.context)?.let { view.typeface = it }
    }
}
