package com.norleza.tv

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

/**
 * El chat web cargado dentro de WebView, con el token de sesión de la app sembrado en
 * su localStorage para que el usuario entre ya identificado.
 * El botón ATRÁS navega dentro del propio chat y sólo cierra la pantalla cuando ya no hay historial.
 */
class ChatActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_SHOW_HISTORY = "show_history"

        fun open(context: Context) {
            context.startActivity(Intent(context, ChatActivity::class.java))
        }

        /** Abre el chat y, cuando cargue, despliega el panel historial. */
        fun openHistory(context: Context) {
            context.startActivity(Intent(context, ChatActivity::class.java).putExtra(EXTRA_SHOW_HISTORY, true))
        }
    }

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiScale.applyOrientation(this)
        setContentView(R.layout.activity_chat)
        BrandHeader.bind(this)
        findViewById<Button>(R.id.btnBack).apply {
            visibility = View.VISIBLE
            setOnClickListener { goBackOrFinish() }
        }

        webView = ChatWeb(this, window.decorView, intent.getBooleanExtra(EXTRA_SHOW_HISTORY, false)).webView
    }

    private fun goBackOrFinish() {
        // With no history left inside the chat, BACK closes the screen.
        if (::webView.isInitialized && webView.canGoBack()) webView.goBack() else finish()
    }

    @Deprecated("La gestion de BACK se mantiene explicita en esta app")
    @Suppress("MissingSuperCall")
    override fun onBackPressed() { goBackOrFinish() }

    override fun onDestroy() {
        // Everything tied to the WebView is stopped and detached before destroy(), and only if
        // onCreate got far enough to assign it.
        if (::webView.isInitialized) ChatWeb.release(webView)
        super.onDestroy()
    }
}

/**
 * El chat cargado en las vistas de activity_chat dentro de [root]: lo comparten la pantalla
 * [ChatActivity] y el panel [ChatPanel]. Con [showHistory] abre además el panel historial.
 */
@SuppressLint("SetJavaScriptEnabled")
internal class ChatWeb(private val activity: Activity, root: View, private val showHistory: Boolean) {

    val webView: WebView = root.findViewById(R.id.chatWebView)
    private val progress: ProgressBar = root.findViewById(R.id.chatProgress)
    private val tvChatError: TextView = root.findViewById(R.id.tvChatError)
    private val btnRetry: Button = root.findViewById(R.id.btnChatRetry)
    private var historyInjected = false

    init {
        btnRetry.setOnClickListener {
            tvChatError.visibility = View.GONE
            btnRetry.visibility = View.GONE
            webView.visibility = View.VISIBLE
            // Cleared so that a retried load can open the history panel again.
            historyInjected = false
            loadChat()
        }

        webView.addJavascriptInterface(RgaBridge(), "AndroidRga")
        RgaBus.attach(activity, webView)
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
        }
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                progress.visibility = View.VISIBLE
            }
            // The seeding page loaded with the base URL also fires this callback; the URL prefix
            // check skips it and waits for the real chat page.
            override fun onPageFinished(view: WebView?, url: String?) {
                progress.visibility = View.GONE
                // Si se pidió el historial, abrir el panel HISTORIAL una sola vez cuando el chat
                // cargó; el script espera hasta ~4s a que `acct` exista.
                if (!historyInjected && showHistory &&
                    url?.startsWith("https://bridge.example/app/chat/web") == true
                ) {
                    // Set before injecting so that later page finishes, such as navigation inside
                    // the chat, don't reopen the panel.
                    historyInjected = true
                    // The script polls 16 times at 250 ms (4 s), then clicks histBtn even if acct
                    // never appeared.
                    view?.evaluateJavascript(HISTORY_SCRIPT, null)
                }
            }
            override fun onReceivedError(
                view: WebView?, request: WebResourceRequest?, error: WebResourceError?
            ) {
                // Only a failed main page swaps in the error screen; failing images or scripts
                // leave the chat visible.
                if (request?.isForMainFrame == true) {
                    progress.visibility = View.GONE
                    webView.visibility = View.GONE
                    tvChatError.visibility = View.VISIBLE
                    btnRetry.visibility = View.VISIBLE
                }
            }
        }
        loadChat()
    }

    /** Escribe en localStorage el token de sesión (o lo borra si no hay) y navega al chat. */
    private fun loadChat() {
        // Demo mode or a blank token counts as no session, so any stored token is removed instead
        // of reused.
        val token = if (AppData.demoMode) null else SessionStore.load(activity)?.token?.takeIf { it.isNotBlank() }
        // JSONObject.quote escapes the token into a valid JavaScript string literal.
        val seed = if (token != null) {
            "try{localStorage.setItem('rager_site_token'," + JSONObject.quote(token) + ");}catch(e){}"
        } else {
            "try{localStorage.removeItem('rager_site_token');}catch(e){}"
        }
        // location.replace swaps out the seeding page's history entry, so going back doesn't
        // return to it and re-run the seed.
        val html = "<script>$seed" +
            "location.replace(${JSONObject.quote("https://bridge.example/app/chat/web")});" +
            "</script>"
        // El base URL comparte origin con la web del chat para que use el mismo localStorage.
        webView.loadDataWithBaseURL("https://bridge.example/", html, "text/html", "UTF-8", null)
    }

    companion object {
        /** Corta la compartición y desengancha y destruye el WebView del chat. */
        fun release(webView: WebView) {
            RgaRtc.stop()
            RgaBus.detach(webView)
            webView.stopLoading()
            webView.destroy()
        }
    }
}

// Poll corto (máx. ~4s) a que `acct` esté materializado, luego el panel historial.
private const val HISTORY_SCRIPT =
    "(function(){var n=0;var iv=setInterval(function(){n++;var ready=false;" +
    "try{ready=(typeof acct!=='undefined'&&acct!==null);}catch(e){}" +
    "if(ready||n>=16){clearInterval(iv);var b=document.getElementById('histBtn');if(b){b.click();}}},250);})()"
