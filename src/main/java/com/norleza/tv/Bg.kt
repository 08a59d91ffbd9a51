package com.norleza.tv

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/** Small shared background executor: one cached pool for short one-shot
 *  jobs, plus a main-thread handler. */
object Bg {

    /**
     * A cached pool reuses idle threads and creates new ones with no upper bound.
     */
    private val pool = Executors.newCachedThreadPool()
    private val main = Handler(Looper.getMainLooper())

    /** Run [work] off the main thread. */
    fun run(work: () -> Unit) {
        pool.execute { work() }
    }

    /** Run [work] on the main thread. */
    fun ui(work: () -> Unit) {
        // On the main thread the work runs synchronously; from any other thread it is posted.
        if (Looper.myLooper() === Looper.getMainLooper()) work() else main.post { work() }
    }
}
