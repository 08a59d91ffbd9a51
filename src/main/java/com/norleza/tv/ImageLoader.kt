package com.norleza.tv

import android.content.Context
import android.widget.ImageView

/**
 * Loads a remote image into an ImageView off the main thread, through PosterLoader's download
 * and cache. The wanted url rides in the view's tag, so a recycled view never shows a late
 * image meant for the item it showed before.
 */
object ImageLoader {

    fun load(context: Context, url: String, imageView: ImageView) {
        imageView.tag = url
        imageView.setImageDrawable(null)
        // A blank url loads nothing.
        if (url.isBlank()) return
        Bg.run {
            val bmp = PosterLoader.fetch(url) ?: return@run
            Bg.ui { if (imageView.tag == url) imageView.setImageBitmap(bmp) }
        }
    }
}
