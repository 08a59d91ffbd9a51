/*
 * Robolectric tests that drive LoginActivity through its fields and buttons, then check what each
 * outcome leaves behind: the error text, a notice dialog, the next started activity and the saved
 * session. Each test starts from cleared AppData and SessionStore and a freshly built activity.
 * Tests that swap AccountClient.http for a modified client get the real one put back in restore(),
 * so a failing DNS or a rewritten reply does not carry into the next test. The sign-in reply
 * arrives asynchronously, so checks wait through TestSupport.waitUntil instead of asserting right
 * after the click.
 */
package com.norleza.tv

import android.content.Intent
import android.content.pm.PackageManager
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import java.net.UnknownHostException
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
class LoginTest {
    private val ctx get() = TestSupport.context
    /**
     * Captured when the test instance is built, before any test replaces the client; restore()
     * puts this value back.
     */
    private val realHttp = AccountClient.http
    private lateinit var login: LoginActivity

    @Before fun start() {
        // Both stores are cleared before the activity is built, so its setup never sees a session
        // or cached data from an earlier test.
        AppData.clear()
        SessionStore.clear(ctx)
        login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }

    @After fun restore() { AccountClient.http = realHttp }

    /**
     * Only fills and clicks; callers do their own waiting for the outcome.
     */
    private fun submit(user: String, pass: String) {
        login.findViewById<EditText>(R.id.etUser).setText(user)
        login.findViewById<EditText>(R.id.etPass).setText(pass)
        login.findViewById<Button>(R.id.btnLogin).performClick()
    }

    private fun errorAfter(user: String, pass: String): String {
        submit(user, pass)
        val err = login.findViewById<TextView>(R.id.tvError)
        // Waits for the error and for the button to be enabled again, so a following errorAfter
        // call in the same test does not click a disabled button.
        TestSupport.waitUntil(what = "error") { err.visibility == View.VISIBLE && login.findViewById<Button>(R.id.btnLogin).isEnabled }
        return err.text.toString()
    }

    @Test fun refusalsShowTheirMessages() {
        // A password of a single space is refused the same way as an empty field.
        assertEquals("Escribe tu correo y contraseña.", errorAfter(TestSupport.EMAIL, " "))
        assertEquals("Correo o contraseña incorrectos.", errorAfter(TestSupport.EMAIL, "otra"))
        assertEquals("No existe una cuenta con ese correo.", errorAfter("nadie@example.com", "x"))
        // No network: the account host can't be reached.
        AccountClient.http = realHttp.newBuilder().dns(object : okhttp3.Dns { override fun lookup(hostname: String) = throw UnknownHostException(hostname) }).build()
        // Only the start of the text is compared, so any detail appended after the sentence does
        // not break the check; the DNS override makes every lookup throw.
        assertTrue(errorAfter(TestSupport.EMAIL, TestSupport.PASSWORD).startsWith("No se pudo conectar con el servidor."))
        // A failed sign-in of any kind must leave no stored session.
        assertNull(SessionStore.load(ctx))
    }

    @Test fun accountWithoutServiceGetsTheNotice() {
        // With the unmodified client this account answers without service, so sign-in stops at a
        // dialog.
        submit(TestSupport.EMAIL, TestSupport.PASSWORD)
        TestSupport.waitUntil(what = "notice") {
            (ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)?.isShowing == true
        }
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertNotNull(TestSupport.viewWithText(dialog.window!!.decorView, "Suscripción no activa"))
        // The notice neither saves a session nor closes the login screen.
        assertNull(SessionStore.load(ctx))
        assertTrue(!login.isFinishing)
    }

    @Test fun paidAccountReachesProfilesWithTheSessionSaved() {
        // Test-only: the account back-end stand-in always answers unpaid; mark this reply paid.
        AccountClient.http = realHttp.newBuilder().addInterceptor { chain ->
            val resp: Response = chain.proceed(chain.request())
            // The body stream can be read only once, so it is read into a string, rewritten
            // (hasService false to true, the quoted "none" to "active") and wrapped again with the
            // original content type.
            val body = resp.body!!.string().replace("\"hasService\":false", "\"hasService\":true").replace("\"none\"", "\"active\"")
            resp.newBuilder().body(body.toResponseBody(resp.body!!.contentType())).build()
        }.build()
        submit(TestSupport.EMAIL, TestSupport.PASSWORD)
        // nextStarted waits for the started intent; the label names what is awaited.
        val next = TestSupport.nextStarted("profiles")
        assertEquals(ProfilesActivity::class.java.name, next.component!!.className)
        // The saved token must equal the one the test account hands out.
        assertEquals(TestSupport.TOKEN, SessionStore.load(ctx)!!.token)
        assertTrue(login.isFinishing)
    }

    @Test fun passwordToggleAndCreateAccountOnPhone() {
        val pass = login.findViewById<EditText>(R.id.etPass)
        login.findViewById<ImageButton>(R.id.btnTogglePass).performClick()
        // Masking with TYPE_MASK_VARIATION compares only the variation bits, ignoring the text
        // class bits that stay set; clicking twice must return to the hidden password variation.
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, pass.inputType and InputType.TYPE_MASK_VARIATION)
        login.findViewById<ImageButton>(R.id.btnTogglePass).performClick()
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, pass.inputType and InputType.TYPE_MASK_VARIATION)
        // Without the leanback feature this counts as a phone, so create-account opens a VIEW
        // intent for the sign-up host.
        login.findViewById<Button>(R.id.btnCreate).performClick()
        val browser = shadowOf(login).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("tv-service.example", browser.data!!.host)
    }

    @Test fun createAccountOnTvShowsInstructions() {
        // The feature is declared after the activity was built, so this passes only if the button
        // checks for TV at click time; it then shows the prompt and starts nothing.
        shadowOf(ctx.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        login.findViewById<Button>(R.id.btnCreate).performClick()
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.createPrompt).visibility)
        assertNull(shadowOf(login).nextStartedActivity)
    }
}
