package com.norleza.tv

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration

/** Opens customer support: the in-app chat panel when signed in, otherwise the chat screen. */
object SupportContact {

    /** True on Android TV / leanback / television devices. */
    fun isTelevision(context: Context): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        // The cast yields null if the service is missing; the package-feature check then decides.
        if (uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) return true
        val pm = context.packageManager
        return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
    }

    fun open(activity: Activity) {
        // The second argument shows past chats; here it is false, in openHistory true.
        if (hasSession(activity)) ChatPanel.show(activity, false)
        else ChatActivity.open(activity)
    }

    /** Opens support with the past chats shown. */
    fun openHistory(activity: Activity) {
        if (hasSession(activity)) ChatPanel.show(activity, true)
        else ChatActivity.openHistory(activity)
    }

    // Demo mode never counts as a signed-in session.
    private fun hasSession(context: Context): Boolean =
        !AppData.demoMode &&
            (SessionStore.load(context)?.token?.isNotBlank() == true)
}
