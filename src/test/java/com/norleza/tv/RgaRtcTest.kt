/*
 * Tests the screen-sharing path: a page in ChatActivity's WebView calls the AndroidRga JavaScript
 * interface, RgaBridge opens RgaShareActivity, which asks the system for capture; a granted result
 * starts RgaShareService, which runs in the foreground and creates a virtual display named "rga".
 * Every outcome is reported back to the page by evaluating a __rgaEvt call, which pageGot waits
 * for. Before each test RgaRtc is stopped, stored state is cleared and started services are
 * forgotten, so nothing from an earlier test shows up in the checks.
 */
package com.norleza.tv

import android.app.Activity
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RgaRtcTest {
    private val ctx get() = TestSupport.context
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    /** The system's side of a granted capture: what the permission result carries. */
    private class Projection : IMediaProjection.Default() {
        var started = false
        var stopped = false
        override fun start(callback: IMediaProjectionCallback?) { started = true }
        override fun stop() { stopped = true }
    }

    private lateinit var chat: ChatActivity
    private lateinit var wv: WebView

    @Before fun openChat() {
        RgaRtc.stop()
        AppData.clear()
        SessionStore.clear(ctx)
        // Forgets services started by earlier tests, so nextStartedService and
        // peekNextStartedService see only this test's.
        app.clearStartedServices()
        chat = Robolectric.buildActivity(ChatActivity::class.java).setup().get()
        wv = chat.findViewById(R.id.chatWebView)
    }

    /** The page's share button: the bridge opens RgaShareActivity, which asks for the capture. */
    private fun pageAsksToShare(): Pair<RgaShareActivity, Intent> {
        (shadowOf(wv).getJavascriptInterface("AndroidRga") as RgaBridge).startShare("rga-1")
        // The bridge's call records a start of RgaShareActivity on the chat screen; that intent is
        // launched here.
        val share = TestSupport.launch<RgaShareActivity>(shadowOf(chat).nextStartedActivity)
        val ask = shadowOf(share).nextStartedActivityForResult.intent
        val expected = ctx.getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent()
        // Matched by component to the system's own capture request intent.
        assertEquals(expected.component, ask.component)
        return share to ask
    }

    private fun pageGot(type: String) =
        TestSupport.waitUntil(what = "event $type") {
            // Only the latest evaluated script is kept, so this waits until it is the event call
            // with the given type as its first argument.
            shadowOf(wv).lastEvaluatedJavascript?.contains("__rgaEvt(\"$type\"") == true
        }

    /**
     * Only virtual displays named "rga" count as captures.
     */
    private fun captures() = ctx.getSystemService(DisplayManager::class.java).displays.filter { it.name == "rga" }

    @Test fun grantedShareStartsTheServiceAndCaptureAndStopEndsBoth() {
        val (share, ask) = pageAsksToShare()
        val projection = Projection()
        // attachInterface lets a local queryLocalInterface return the Projection itself, so its
        // start and stop flags see the service's calls.
        val token = Binder().apply { attachInterface(projection, IMediaProjection.Stub.DESCRIPTOR) }
        val granted = Intent().putExtras(Bundle().apply {
            putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token)
        })
        shadowOf(share).receiveResult(ask, Activity.RESULT_OK, granted)
        // The share activity closes as soon as it has a result.
        assertTrue(share.isFinishing)
        pageGot("granted")

        val started = app.nextStartedService
        assertEquals(RgaShareService::class.java.name, started.component!!.className)
        // The service is built from the intent the share activity started and given one start
        // command.
        val service = Robolectric.buildService(RgaShareService::class.java, started).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).lastForegroundNotification != null)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, service.foregroundServiceType)
        assertTrue(projection.started)
        val dm = service.resources.displayMetrics
        val size = Point().also { @Suppress("DEPRECATION") captures().single().getRealSize(it) }
        // Each side is rounded down to an even number by integer division: a width of 1081 becomes
        // 1081 / 2 * 2 = 1080.
        assertEquals(Point(dm.widthPixels / 2 * 2, dm.heightPixels / 2 * 2), size)
        pageGot("started")

        (shadowOf(wv).getJavascriptInterface("AndroidRga") as RgaBridge).stopShare()
        assertTrue(projection.stopped)
        assertTrue(captures().isEmpty())
        // Stopping the share stops the projection, releases the display and stops the service.
        assertTrue(shadowOf(service).isStoppedBySelf)
        pageGot("stopped")
    }

    @Test fun deniedShareTellsThePageAndStartsNothing() {
        val (share, ask) = pageAsksToShare()
        shadowOf(share).receiveResult(ask, Activity.RESULT_CANCELED, null)
        assertTrue(share.isFinishing)
        // A refusal starts no service at all.
        assertNull(app.peekNextStartedService())
        pageGot("denied")
    }

    @Test fun aResultWithoutProjectionReportsAnErrorAndStopsTheService() {
        // RESULT_OK with an empty data Intent: the result carries no projection binder.
        val svc = Intent(ctx, RgaShareService::class.java)
            .putExtra(RgaShareService.EXTRA_RESULT_CODE, Activity.RESULT_OK)
            .putExtra(RgaShareService.EXTRA_RESULT_DATA, Intent())
        val service = Robolectric.buildService(RgaShareService::class.java, svc).create().startCommand(0, 1).get()
        // Without a projection the service stops itself and creates no display.
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(captures().isEmpty())
        pageGot("error")
    }
}
