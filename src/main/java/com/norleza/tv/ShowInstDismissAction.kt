/*
 * Undoes the panel's layout. In floating mode it removes the panel root from the content frame;
 * otherwise it removes the split layout and moves the app's views back into the content frame.
 * Focus then returns to the previously focused view.
 */
package com.norleza.tv

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

    internal class ShowInstDismissAction(
        private val floating: Boolean,
        private val content: FrameLayout,
        private val root: AlbertPanel.PanelRoot,
        private val splitRoot: LinearLayout,
        private val appHost: FrameLayout,
        private val prevFocus: View?
    ) : () -> Unit {
        override fun invoke() {
            if (floating) {
                content.removeView(root)
            } else {
                content.removeView(splitRoot)
                // Move the app's views back from the split host into the content frame
                while (appHost.childCount > 0) {
                    val v = appHost.getChildAt(0)
                    appHost.removeView(v)
                    content.addView(v)
                }
            }
            // prevFocus may be null, in which case focus is left wherever it falls.
            prevFocus?.requestFocus()
        }
    }
