package com.norleza.tv

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Splash: fades in the brand wordmark, waits 1s, then navigates to the
 * profile picker (saved session) or the login screen. Any key or touch
 * skips the wait immediately.
 */
class SplashActivity : AppCompatActivity() {

    private val handler = Handler(Looper.getMainLooper())
    private var navigated = false

    private val navigateRunnable = Runnable { navigate() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiScale.applyOrientation(this)
        setContentView(R.layout.activity_splash)

        val brand = findViewById<TextView>(R.id.tvSplashBrand)
        BrandFont.applyTo(brand)

        // Start invisible, fade to full over 500ms. After that nothing else runs
        // until the navigation delay elapses (or the user skips).
        brand.alpha = 0f
        brand.animate()
            .alpha(1f)
            .setDuration(500)
            .withEndAction {
                // A skip during the fade has already navigated, so no timer is posted after
                // finishing.
                if (!navigated) handler.postDelayed(navigateRunnable, 1000)
            }
    }

    /** Route based on saved session, then close the splash screen. */
    private fun navigate() {
        // Timer, touch and key can each reach here; the flag lets only the first one navigate.
        if (navigated) return
        navigated = true
        // Cancels the pending timer so a skip can't trigger a second navigation.
        handler.removeCallbacksAndMessages(null)

        val saved = SessionStore.load(this)
        val next = if (saved != null) {
            ProfilesActivity.intent(this, false)
        } else {
            Intent(this, LoginActivity::class.java)
        }
        startActivity(next)
        // Cross-fade into the next screen.
        overridePendingTransition(R.anim.fade_in_slow, R.anim.fade_out_slow)
        finish()
    }

    // Any tap/press skips the wait and goes straight through.
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) navigate()
        // Only touches no view consumed reach here, and only the press, not the release, skips.
        return super.onTouchEvent(event)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            navigate()
            // Consumes every key down so it never reaches views; key up passes through normally.
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onDestroy() {
        // Drops a pending navigation so nothing starts after the splash is destroyed.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
