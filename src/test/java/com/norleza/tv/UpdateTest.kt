package com.norleza.tv

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val ctx get() = TestSupport.context

    @Before fun start() {
        TestSupport.signedIn()
        // The check runs once per process; each test here is a fresh start of the app.
        UpdateChecker::class.java.getDeclaredField("checkedThisProcess").apply { isAccessible = true }.setBoolean(null, false)
    }

    private fun offer(): AlertDialog {
        TestSupport.waitUntil(what = "update offer") {
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { it.isShowing && TestSupport.texts(it.window!!.decorView).contains("Actualización disponible") } == true
        }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test fun offerNotNowReminderThenDownloadReachesTheInstaller() {
        val home = TestSupport.launch<HomeActivity>(Intent(ctx, HomeActivity::class.java))
        val first = offer()
        assertTrue(TestSupport.texts(first.window!!.decorView).any { it.startsWith("Hay una versión nueva de Faro (1.1).") })
        first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        TestSupport.settle(200)
        val reminder = home.findViewById<View>(R.id.tvUpdateReminder)
        assertEquals(View.VISIBLE, reminder.visibility)

        // Later, from the reminder: download and hand the APK to the installer.
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        reminder.performClick()
        offer().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val install = TestSupport.nextStarted("installer")
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.norleza.tv.fileprovider", install.data!!.authority)
        assertEquals(1_500_000L, File(ctx.cacheDir, "rager-update.apk").length())
    }

    /** A version the panel requires: no «Ahora no», and BACK doesn't wave it away. */
    @Test fun aRequiredUpdateCannotBeDismissed() {
        val home = TestSupport.launch<HomeActivity>(Intent(ctx, HomeActivity::class.java))
        offer().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        TestSupport.settle(200)
        UpdateChecker.lastLatest = UpdateChecker.lastLatest!!.copy(minVersionCode = 2)
        home.findViewById<View>(R.id.tvUpdateReminder).performClick()
        val required = offer()
        assertEquals(View.GONE, required.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        required.onBackPressed()
        assertTrue(required.isShowing)
    }
}
