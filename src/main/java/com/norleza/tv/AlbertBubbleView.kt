/*
 * Draws Albert's round bubble as a plain TextView: a bold white "A" centred on an oval drawable
 * filled with the brand red.
 */
package com.norleza.tv

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.TextView

/** Burbuja redonda de Albert: círculo rojo de la marca con la «A». */
class AlbertBubbleView(context: Context) : TextView(context) {
    init {
        text = "A"
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        textSize = 24f
        typeface = Typeface.DEFAULT_BOLD
        // An OVAL fills the view's bounds, so it looks like a circle only when the view is laid
        // out square.
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(context.getColor(R.color.brand_red))
        }
    }
}
