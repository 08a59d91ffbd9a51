/*
 * Fetches the series categories and the series list through the client, then uses Bg.ui to hide
 * the progress bar and show either the rows or an empty state.
 */
package com.norleza.tv

import android.view.View

/** Loads the series catalog off the main thread for [SeriesActivity]. */
class SeriesLoader(private val client: XtreamClient, private val activity: SeriesActivity) : () -> Unit {
    override fun invoke() {
        try {
            val cats = client.getSeriesCategories()
            val series = client.getSeries()
            Bg.ui {
                activity.progress.visibility = View.GONE
                // AppData changes only when the series list is non-empty, so the categories are
                // never stored on their own.
                if (series.isEmpty()) activity.showEmpty() else {
                    AppData.seriesCategories = cats
                    AppData.seriesAll = series
                    activity.showRows()
                }
            }
        } catch (e: Exception) {
            Bg.ui {
                activity.progress.visibility = View.GONE
                activity.showEmpty()
            }
        }
    }
}
