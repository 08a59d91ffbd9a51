/*
 * Robolectric tests of the launch path. The launcher intent must resolve to exactly one activity,
 * the splash screen. The splash then starts sign-in when no session is stored, and profiles when
 * one is saved. Each test first clears AppData and the stored session, so test order does not
 * matter. One test also shows that a D-pad press moves on without waiting for the splash timer.
 */
package com.norleza.tv

import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val ctx get() = TestSupport.context

    @Before fun reset() {
        AppData.clear()
        SessionStore.clear(ctx)
    }

    /** The launcher entry the manifest declares, started as the home screen would. */
    private fun launchFromLauncher(): SplashActivity {
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.packageName)
        // single() fails the test if the manifest declares no launcher activity or more than one.
        val info = ctx.packageManager.queryIntentActivities(main, 0).single().activityInfo
        assertEquals(SplashActivity::class.java.name, info.name)
        // setClassName makes the intent explicit, so Robolectric builds the splash with the same
        // action and category a launcher would send.
        return Robolectric.buildActivity(SplashActivity::class.java, main.setClassName(ctx, info.name)).setup().get()
    }

    @Test fun launcherShowsSplashThenSignIn() {
        val splash = launchFromLauncher()
        assertEquals("RAGER", splash.findViewById<TextView>(R.id.tvSplashBrand).text.toString())
        val next = TestSupport.nextStarted("sign-in")
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        // Once the splash has handed over to sign-in, it must already be finishing.
        assertTrue(splash.isFinishing)
        val login = TestSupport.launch<LoginActivity>(next)
        assertTrue(TestSupport.texts(login).containsAll(listOf("Entrar", "Crear cuenta", "Ayuda")))
    }

    @Test fun savedSessionGoesToProfiles() {
        // A saved token is enough for the splash to skip sign-in and go to profiles.
        SessionStore.save(ctx, TestSupport.TOKEN, TestSupport.EMAIL, "Ana")
        launchFromLauncher()
        val next = TestSupport.nextStarted("profiles")
        assertEquals(ProfilesActivity::class.java.name, next.component!!.className)
        val profiles = TestSupport.launch<ProfilesActivity>(next)
        assertTrue(TestSupport.texts(profiles).contains("¿Quién está viendo?"))
    }

    @Test fun keyPressSkipsTheWait() {
        val splash = launchFromLauncher()
        splash.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_CENTER))
        // Without advancing the clock the timer can't have fired: the key navigated.
        val next = org.robolectric.Shadows.shadowOf(splash).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
    }
}
