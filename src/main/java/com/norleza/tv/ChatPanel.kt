package com.norleza.tv

import android.app.Activity
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * El chat de soporte (la misma página y sesión que [ChatActivity]) en un panel sobre la pantalla
 * actual, como el de Albert. Se cierra con su ✕, con ATRÁS o con [closeIfOpen].
 */
object ChatPanel {

    private class Open(val content: FrameLayout, val root: View, val webView: WebView, val prevFocus: View?)

    private var open: Open? = null

    /** Abre el panel sobre [activity]; con [history] despliega el historial de chats. */
    fun show(activity: Activity, history: Boolean) {
        val content = activity.findViewById<FrameLayout>(android.R.id.content) ?: return
        // Un solo panel a la vez, y no convive con Albert.
        closeIfOpen()
        AlbertPanel.close()
        val prevFocus = activity.currentFocus
        fun dp(v: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, activity.resources.displayMetrics).toInt()

        val root = AlbertPanel.PanelRoot(activity).apply {
            setBackgroundResource(R.drawable.bg_chat_panel)
            elevation = dp(16f).toFloat()
            isClickable = true   // los toques no pasan a la pantalla de debajo
        }
        val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        root.addView(column, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        // Cabecera: título + botón ✕.
        val header = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(14f), dp(8f), dp(6f), dp(8f))
        }
        header.addView(TextView(activity).apply {
            text = "Soporte"; setTextColor(0xFFE53935.toInt()); textSize = 18f; typeface = Typeface.DEFAULT_BOLD
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        header.addView(TextView(activity).apply {
            text = "✕"; setTextColor(0xFFF8F8FA.toInt()); textSize = 18f
            gravity = Gravity.CENTER; isFocusable = true; isClickable = true
            contentDescription = "Cerrar el chat"
            setPadding(dp(12f), dp(10f), dp(12f), dp(10f))
            setOnClickListener { closeIfOpen() }
        })
        column.addView(header)

        // El cuerpo es la pantalla de chat sin su cabecera de marca (view_header).
        val body = activity.layoutInflater.inflate(R.layout.activity_chat, column, false) as ViewGroup
        body.getChildAt(0).visibility = View.GONE
        column.addView(body, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        val webView = ChatWeb(activity, body, history).webView
        root.onBack = { closeIfOpen() }

        val panelW = minOf(dp(400f), (activity.resources.displayMetrics.widthPixels * 0.95f).toInt())
        content.addView(root, FrameLayout.LayoutParams(panelW, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END))
        open = Open(content, root, webView, prevFocus)
        webView.post { webView.requestFocus() }
    }

    /** Cierra el panel si está abierto: suelta el chat y devuelve el foco. */
    fun closeIfOpen() {
        val o = open ?: return
        open = null
        o.content.removeView(o.root)
        ChatWeb.release(o.webView)
        o.prevFocus?.requestFocus()
    }
}
