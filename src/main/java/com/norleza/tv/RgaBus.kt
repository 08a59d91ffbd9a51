/*
 * Keeps weak references to the current Activity and WebView plus the share session id, so native
 * code can reach a host Activity and push events into the page; before attach, activity() returns
 * null and evt() does nothing.
 */
package com.norleza.tv

import android.app.Activity
import android.webkit.WebView
import java.lang.ref.WeakReference
import org.json.JSONObject

/**
 * Puente de la compartición de pantalla entre el WebView y la Activity/Service nativos.
 */
object RgaBus {
    private var webViewRef: WeakReference<WebView>? = null
    private var activityRef: WeakReference<Activity>? = null
    @Volatile var sessionId: String? = null

    fun attach(activity: Activity, webView: WebView) {
        activityRef = WeakReference(activity)
        webViewRef = WeakReference(webView)
    }

    fun detach(webView: WebView) {
        // Clears only when the same instance is passed, so a late detach from an older WebView
        // leaves a newer attach in place.
        if (webViewRef?.get() === webView) webViewRef = null
    }

    fun activity(): Activity? = activityRef?.get()

    /** Empuja un evento al WebView (window.__rgaEvt). */
    fun evt(type: String, payload: String? = null) {
        val wv = webViewRef?.get() ?: return
        val arg = if (payload == null) "null" else JSONObject.quote(payload)
        val js = "window.__rgaEvt&&window.__rgaEvt(${JSONObject.quote(type)},$arg)"
        wv.post { try { wv.evaluateJavascript(js, null) } catch (_: Exception) {} }
    }
}
