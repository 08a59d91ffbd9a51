package com.norleza.tv

import android.annotation.SuppressLint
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
    private lateinit var progress: ProgressBar
    private lateinit var tvChatError: TextView
    private lateinit var btnRetry: Button
    private var historyInjected = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiScale.applyOrientation(this)
        setContentView(R.layout.activity_chat)
        BrandHeader.bind(this)
        findViewById<Button>(R.id.btnBack).apply {
            visibility = View.VISIBLE
            setOnClickListener { goBackOrFinish() }
        }

        progress = findViewById(R.id.chatProgress)
        tvChatError = findViewById(R.id.tvChatError)
        btnRetry = findViewById(R.id.btnChatRetry)
        btnRetry.setOnClickListener {
            tvChatError.visibility = View.GONE
            btnRetry.visibility = View.GONE
            webView.visibility = View.VISIBLE
            // Cleared so that a retried load can open the history panel again.
            historyInjected = false
            loadChat()
        }

        webView = findViewById(R.id.chatWebView)
        webView.addJavascriptInterface(RgaBridge(), "AndroidRga")
        RgaBus.attach(this, webView)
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
                if (!historyInjected && intent.getBooleanExtra(EXTRA_SHOW_HISTORY, false) &&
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
        val token = if (AppData.demoMode) null else SessionStore.load(this)?.token?.takeIf { it.isNotBlank() }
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
        if (::webView.isInitialized) {
            RgaRtc.stop()
            RgaBus.detach(webView)
            webView.stopLoading()
            webView.destroy()
        }
        super.onDestroy()
    }
}

// Poll corto (máx. ~4s) a que `acct` esté materializado, luego el panel historial.
private const val HISTORY_SCRIPT =
    "(function(){var n=0;var iv=setInterval(function(){n++;var ready=false;" +
    "try{ready=(typeof acct!=='undefined'&&acct!==null);}catch(e){}" +
    "if(ready||n>=16){clearInterval(iv);var b=document.getElementById('histBtn');if(b){b.click();}}},250);})()"
