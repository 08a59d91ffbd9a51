/*
 * Robolectric tests of the support chat. Signed out, Help starts a full ChatActivity. Its WebView
 * loads a seeding page that removes any stored site token and then replaces itself with the chat
 * page. Signed in, the profile menu opens the same chat as a panel over the current screen, seeded
 * with the session token. The WebViewClient is driven by hand through onPageFinished, to check
 * when the history script runs. Every test closes both ChatPanel and AlbertPanel before and after,
 * because both are reached through static calls that outlive a single test.
 */
package com.norleza.tv

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ChatPanelTest {
    private val ctx get() = TestSupport.context

    @Before fun reset() {
        ChatPanel.closeIfOpen()
        AlbertPanel.close()
        AppData.clear()
        SessionStore.clear(ctx)
    }

    @After fun tidy() {
        ChatPanel.closeIfOpen()
        AlbertPanel.close()
    }

    /** A signed-in screen with the header's profile menu; [item] chosen in it. */
    private fun openFromProfileMenu(item: String): Activity {
        TestSupport.signedIn()
        val screen = Robolectric.buildActivity(FavoritesActivity::class.java).setup().get()
        screen.findViewById<View>(R.id.profileChip).performClick()
        TestSupport.waitUntil(what = "profile menu") { ShadowDialog.getLatestDialog()?.isShowing == true }
        TestSupport.viewWithText(ShadowDialog.getLatestDialog().window!!.decorView, item)!!.performClick()
        TestSupport.waitUntil(what = "chat panel") { chatWebView(screen) != null }
        return screen
    }

    private fun chatWebView(a: Activity): WebView? = a.findViewById(R.id.chatWebView)

    @Test fun signedOutHelpOpensTheChatScreen() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.btnHelp).performClick()
        val next = TestSupport.nextStarted("chat screen")
        assertEquals(ChatActivity::class.java.name, next.component!!.className)
        val chat = TestSupport.launch<ChatActivity>(next)
        val web = shadowOf(chatWebView(chat)!!)
        val load = web.lastLoadDataWithBaseURL
        assertEquals("https://bridge.example/", load.baseUrl)
        // The signed-out seeding page must remove the site token, so the chat cannot pick up an
        // earlier session.
        assertTrue(load.data.contains("localStorage.removeItem('rager_site_token')"))
        assertTrue(load.data.contains("location.replace(${JSONObject.quote("https://bridge.example/app/chat/web")})"))
        // The page gets a JavaScript interface named AndroidRga, backed by RgaBridge.
        assertTrue(web.getJavascriptInterface("AndroidRga") is RgaBridge)
    }

    @Test fun myChatsOpensThePanelWithHistoryOverTheScreenAndXClosesIt() {
        val screen = openFromProfileMenu("Mis chats")
        val wv = chatWebView(screen)!!
        // The screen underneath stays; the panel carries the signed-in session.
        assertTrue(TestSupport.texts(screen).containsAll(listOf("Favoritos", "Soporte", "✕")))
        assertTrue(shadowOf(wv).lastLoadDataWithBaseURL.data.contains("setItem('rager_site_token',\"${TestSupport.TOKEN}\")"))
        // The seeding page doesn't ask for the history; the chat page does, once.
        client(wv).onPageFinished(wv, "https://bridge.example/")
        assertNull(shadowOf(wv).lastEvaluatedJavascript)
        client(wv).onPageFinished(wv, "https://bridge.example/app/chat/web")
        assertTrue(shadowOf(wv).lastEvaluatedJavascript.contains("getElementById('histBtn')"))

        TestSupport.viewWithText(screen.window.decorView, "✕")!!.performClick()
        assertNull(chatWebView(screen))
        // The ✕ removes the panel and destroys its WebView, but leaves the screen underneath
        // running.
        assertTrue(shadowOf(wv).wasDestroyCalled())
        assertFalse(screen.isFinishing)
    }

    @Test fun backAndOpeningAlbertCloseTheSupportPanel() {
        val screen = openFromProfileMenu("Contactar a soporte")
        val wv = chatWebView(screen)!!
        client(wv).onPageFinished(wv, "https://bridge.example/app/chat/web")
        // Opened as support, the panel does not ask for the chat history, even after the chat page
        // finishes.
        assertNull("no history asked", shadowOf(wv).lastEvaluatedJavascript)
        // Robolectric's WebView takes no focus; the ✕ stands in for focus inside the panel.
        assertTrue(TestSupport.viewWithText(screen.window.decorView, "✕")!!.requestFocus())
        // With focus inside the panel, back closes only the panel and not the screen.
        screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertNull(chatWebView(screen))
        assertFalse(screen.isFinishing)

        SupportContact.open(screen)
        assertTrue(chatWebView(screen) != null)
        // Opening Albert closes an open support panel, so the two never show together.
        AlbertPanel.show(screen)
        assertNull(chatWebView(screen))
        assertTrue(AlbertPanel.isOpen())
    }

    private fun client(wv: WebView) = shadowOf(wv).webViewClient
}
