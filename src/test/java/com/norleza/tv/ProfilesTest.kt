/*
 * Manages profiles on ProfilesActivity: adding with a required name, the cap of four, editing,
 * deleting with confirmation, choosing one to enter home, and signing out. Each test signs in with
 * no active profile and opens the screen for the non-kids store (the false flag). Dialogs are
 * reached through ShadowAlertDialog's latest dialog, and TestSupport.settle(100) gives each click
 * time to show or close one. names() reads ProfileStore directly, so checks are made against
 * stored data, not the grid.
 */
package com.norleza.tv

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfilesTest {
    private val ctx get() = TestSupport.context
    private lateinit var screen: ProfilesActivity
    /**
     * A getter, so it follows screen when a test relaunches the activity.
     */
    private val grid get() = screen.findViewById<RecyclerView>(R.id.rvProfiles)

    @Before fun start() {
        TestSupport.signedIn(profile = null)
        screen = TestSupport.launch(ProfilesActivity.intent(ctx, false))
    }

    /** Taps the i-th tile once the grid is laid out, and lets the dialog it opens show. */
    private fun tap(i: Int) {
        // Waits until the grid has a child at index i before clicking it.
        TestSupport.waitUntil { grid.childCount > i }
        grid.getChildAt(i).performClick()
        TestSupport.settle(100)
    }

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    private fun save(name: String) {
        dialog().findViewById<EditText>(R.id.etProfileName).setText(name)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestSupport.settle(100)
    }

    /**
     * Uses the same false flag as the launched screen, so it reads the store that screen writes.
     */
    private fun names() = ProfileStore.load(ctx, false).map { it.name }

    @Test fun addEditDeleteUpToFour() {
        // With no profiles the hint is shown.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tvProfilesHint).visibility)
        tap(0) // "+"
        save("  ")
        assertEquals("El nombre es obligatorio.", ShadowToast.getTextOfLatestToast())
        // A blank name only raises a toast; the dialog stays open for another try.
        assertTrue(dialog().isShowing)
        save("Ana")
        assertFalse(dialog().isShowing)
        // The "+" tile follows the saved profiles, so its index equals the number of profiles.
        for (n in listOf("Beto", "Caro", "Dani")) { tap(names().size); save(n) }
        assertEquals(listOf("Ana", "Beto", "Caro", "Dani"), names())
        // Four at most: the "+" cell is gone.
        assertEquals(4, grid.adapter!!.itemCount)

        // In edit mode a tile click opens that profile's dialog instead of choosing it.
        screen.findViewById<Button>(R.id.btnEditProfiles).performClick()
        tap(1)
        save("Bety")
        assertEquals("Bety", names()[1])

        tap(0)
        // The neutral button asks to delete, which opens a second dialog; the latest dialog is
        // then the confirmation.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        TestSupport.settle(100)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick() // confirm
        TestSupport.settle(100)
        assertEquals(listOf("Bety", "Caro", "Dani"), names())
        // Three profiles plus the returning "+" tile make four items again.
        assertEquals(4, grid.adapter!!.itemCount) // "+" is back
    }

    @Test fun chooseOpensHomeAndSignOutEndsTheSession() {
        ProfileStore.save(ctx, false, listOf(UserProfile(7L, "Ana", 1)))
        // Relaunched so the screen reads the profile saved just above.
        screen = TestSupport.launch(ProfilesActivity.intent(ctx, false))
        // Outside edit mode a tap chooses the profile.
        tap(0)
        val home = TestSupport.nextStarted("home")
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        assertTrue(home.getBooleanExtra("enter_anim", false))
        assertEquals(7L, AppData.activeProfile!!.id)
        // The choice is both held in AppData and stored as the active id.
        assertEquals(7L, ProfileStore.activeId(ctx, false))

        screen = TestSupport.launch(ProfilesActivity.intent(ctx, false))
        screen.findViewById<Button>(R.id.btnLogoutProfiles).performClick()
        assertEquals(LoginActivity::class.java.name, TestSupport.nextStarted().component!!.className)
        // Signing out opens login and removes the stored session.
        assertNull(SessionStore.load(ctx))
    }
}
