package com.norleza.tv

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration

/**
 * Responsive layout helpers. These decide layout density (grid columns,
 * two-pane layouts, orientation) from the available screen width, so the same
 * code works on phones, tablets and TVs.
 */
object UiScale {
    /** Columns for the movies/series poster grid. 3 on phones → 6–7 on TV. */
    fun gridColumns(context: Context): Int {
        // Lower bounds are inclusive: 600dp gives 4, 800dp gives 5, 1100dp gives 6. The width
        // follows rotation, so the count can change when the device turns.
        val w = context.resources.configuration.screenWidthDp
        return when (w) {
            in 0 until 600 -> 3
            in 600 until 770 -> 4
            in 770 until 1100 -> 5
            in 1100 until 1400 -> 6
            else -> 7
        }
    }

    /** Columns for the "Choose profile" screen. */
    fun profileColumns(context: Context): Int {
        // For example, 419dp gives 2, 420dp gives 3, and 900dp or more gives 5.
        val w = context.resources.configuration.screenWidthDp
        return when (w) {
            in 0 until 420 -> 2
            in 420 until 600 -> 3
            in 600 until 900 -> 4
            else -> 5
        }
    }

    /**
     * True on wide (≥ 600dp) devices that are NOT a TV, such as tablets and
     * foldables. Phones are excluded by the width test.
     */
    fun isLargeNonTv(context: Context): Boolean {
        val cfg = context.resources.configuration
        if (cfg.screenWidthDp < 600) return false
        if ((cfg.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
            Configuration.UI_MODE_TYPE_TELEVISION
        ) return false
        // Excludes leanback devices even when their UI mode isn't television, matching isTv.
        return !context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }

    /** True on any Android TV / leanback device. */
    fun isTv(context: Context): Boolean {
        val cfg = context.resources.configuration
        if ((cfg.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
            Configuration.UI_MODE_TYPE_TELEVISION
        ) return true
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }

    /**
     * True for a smartphone *by size*: a non-TV device whose SMALLEST screen width
     * is under 600dp — phones in both portrait AND landscape.
     */
    fun isHandset(context: Context): Boolean {
        if (isTv(context)) return false
        // The smallest width ignores rotation, so a 411×891dp phone stays a handset in landscape.
        return context.resources.configuration.smallestScreenWidthDp < 600
    }

    /**
     * Locks an activity's orientation: phones → portrait; tablets / foldables /
     * TV → landscape (either way round, following the sensor).
     */
    fun applyOrientation(activity: Activity) {
        activity.requestedOrientation = if (isHandset(activity)) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
    }

    /** True when there is room for a two-pane home layout. */
    fun isLargeHome(context: Context): Boolean {
        val cfg = context.resources.configuration
        if (cfg.screenWidthDp < 600) return false
        // TVs skip the height test; a landscape phone at 891×411dp fails it and stays single-pane.
        return isTv(context) || cfg.screenHeightDp >= 500
    }
}
