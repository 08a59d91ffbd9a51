/*
 * Robolectric tests of the home screen. They cover the entrance animation shown when enter_anim is
 * set, the buttons that open each section, and the header's profile menu. A signed-in session is
 * set before each test. Menu choices are made by clicking an item in the latest dialog shown, and
 * each result is read as the next started activity or the stored session.
 */
package com.norleza.tv

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val ctx get() = TestSupport.context

    @Before fun start() = TestSupport.signedIn()

    private fun home(): HomeActivity = TestSupport.launch(Intent(ctx, HomeActivity::class.java))

    /**
     * Clicks the button and returns the class name of the activity it started. The test fails with
     * a null error if nothing was started.
     */
    private fun opens(activity: Activity, button: Int): String {
        activity.findViewById<Button>(button).performClick()
        return TestSupport.nextStarted().component!!.className
    }

    @Test fun entranceThenTheMenuOpensEachSection() {
        // Only create() runs at first, so the animation view can be checked before the activity is
        // started and resumed.
        val ctl = Robolectric.buildActivity(HomeActivity::class.java,
            Intent(ctx, HomeActivity::class.java).putExtra("enter_anim", true)).create()
        val content = ctl.get().findViewById<FrameLayout>(android.R.id.content)
        // Returns the first WriteAnimView among the content frame's direct children, or null once
        // it has been removed.
        fun anim() = (0 until content.childCount).map { content.getChildAt(it) }.firstOrNull { it is WriteAnimView }
        assertNotNull(anim())
        val home = ctl.start().resume().visible().get()
        // After the wordmark animation removes itself, the Albert bubble must be in the same
        // content frame.
        TestSupport.waitUntil(what = "wordmark written") { anim() == null }
        assertTrue((0 until content.childCount).any { content.getChildAt(it) is AlbertBubbleView })

        assertEquals(MainActivity::class.java.name, opens(home, R.id.btnLive))
        assertEquals(VodActivity::class.java.name, opens(home, R.id.btnMovies))
        assertEquals(SeriesActivity::class.java.name, opens(home, R.id.btnSeries))
        // Countries needs the live catalogue, which Home loads first.
        assertEquals(CountriesActivity::class.java.name, opens(home, R.id.btnCountries))
        assertTrue(AppData.orderedChannels.isNotEmpty())
    }

    /** Opens the profile menu from the header and picks [item]. */
    private fun pick(activity: Activity, item: String) {
        activity.findViewById<View>(R.id.profileChip).performClick()
        // Fixed pauses give the dialog time to show and the chosen item time to act before the
        // next lookup.
        TestSupport.settle(300)
        TestSupport.viewWithText(ShadowDialog.getLatestDialog().window!!.decorView, item)!!.performClick()
        TestSupport.settle(500)
    }

    @Test fun profileMenu() {
        val home = home()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.profileChip).visibility)

        pick(home, "Favoritos")
        assertEquals(FavoritesActivity::class.java.name, TestSupport.nextStarted().component!!.className)

        pick(home, "Mi cuenta")
        val account = TestSupport.texts(ShadowDialog.getLatestDialog().window!!.decorView)
        assertTrue(account.containsAll(listOf("Ana", TestSupport.EMAIL, "Renovar suscripción")))
        ShadowDialog.getLatestDialog().dismiss()

        // Switching user keeps the stored session. Only signing out, below, clears it.
        pick(home, "Cambiar de usuario")
        assertEquals(ProfilesActivity::class.java.name, TestSupport.nextStarted().component!!.className)
        assertNotNull(SessionStore.load(ctx))

        // Signing out is tried from a newly launched home screen.
        val other = home()
        pick(other, "Cerrar sesión")
        assertEquals(LoginActivity::class.java.name, TestSupport.nextStarted().component!!.className)
        assertNull(SessionStore.load(ctx))
    }
}
