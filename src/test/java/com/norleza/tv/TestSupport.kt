package com.norleza.tv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test helpers: the stub servers (stubs/) answer every host the app calls. */
object TestSupport {
    /** The panel token and account that stubs/data gives. */
    const val TOKEN = "tok-demo-1"
    const val EMAIL = "ana@example.com"
    const val PASSWORD = "clave123"

    val context: Context get() = RuntimeEnvironment.getApplication()

    /** Runs the main looper (advancing its clock) until [cond] holds; background work runs meanwhile. */
    fun waitUntil(timeoutMs: Long = 15_000, what: String = "condition", cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /** Lets the app run for about [realMs] (main looper and background work). */
    fun settle(realMs: Long = 1_500) {
        val end = System.currentTimeMillis() + realMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /** A saved session for the stub account, an active profile, and empty in-memory data. */
    fun signedIn(profile: UserProfile? = UserProfile(1L, "Ana", 0)) {
        AppData.clear()
        SessionStore.save(context, TOKEN, EMAIL, "Ana")
        if (profile != null) {
            ProfileStore.save(context, false, listOf(profile))
            AppData.activeProfile = profile
        }
    }

    /** The next activity the app starts, as its intent (waits for it). */
    fun nextStarted(what: String = "next screen"): Intent {
        var next: Intent? = null
        waitUntil(what = what) { next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; next != null }
        return next!!
    }

    /** Creates, starts and resumes the activity that [intent] names, as the system would. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> launch(intent: Intent): T =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()

    /** Every visible text on the screen, depth first. */
    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    fun texts(v: View): List<String> {
        if (v.visibility != View.VISIBLE) return emptyList()
        val own = if (v is TextView && v.text.isNotEmpty()) listOf(v.text.toString()) else emptyList()
        if (v !is ViewGroup) return own
        return own + (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    }

    /** The first visible view showing exactly [text]. */
    fun viewWithText(root: View, text: String): View? {
        if (root.visibility != View.VISIBLE) return null
        if (root is TextView && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) viewWithText(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** The row titled [title] in a rows screen. */
    fun row(screen: Activity, title: String): RecyclerView {
        val titleView = viewWithText(screen.window.decorView, title)!!
        return (titleView.parent as View).findViewById(R.id.rvRowItems)
    }

    /** Clicks the "Ver más" tile at the end of the row titled [title]. */
    fun verMas(screen: Activity, title: String): Intent {
        val items = row(screen, title)
        items.scrollToPosition(items.adapter!!.itemCount - 1)
        waitUntil { viewWithText(items, "Ver más") != null }
        viewWithText(items, "Ver más")!!.performClick()
        return nextStarted()
    }

    /** [v] and every view under it. */
    fun all(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
}
