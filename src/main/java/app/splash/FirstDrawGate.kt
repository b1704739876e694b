package app.splash

import android.view.View
import android.view.ViewTreeObserver
import app.log.AppLogger

/**
 * Holds back drawing of [decor] through a pre-draw listener until [markDrawn] is called.
 * If that does not happen within [timeoutMillis], the timeout releases the gate so the
 * splash does not block indefinitely.
 */
internal class FirstDrawGate(
    private val decor: View,
    private val timeoutMillis: Long = 8_000L,
) {
    private var cancelled = false
    /**
     * drawn starts true so that arm() in init passes its guard.
     */
    private var drawn = true
    private var observer: ViewTreeObserver = decor.viewTreeObserver

    private val preDrawListener =
        ViewTreeObserver.OnPreDrawListener {
            // Returning false skips the pending draw until markDrawn or cancel sets drawn.
            drawn
        }

    private val timeoutRunnable =
        Runnable {
            AppLogger.e("LaunchSplash", "stage=first_draw_timeout")
            markDrawn()
        }

    init {
        arm()
    }

    fun cancel() {
        cancelled = true
        drawn = true
        decor.removeCallbacks(timeoutRunnable)
        removeListeners()
    }

    fun arm() {
        // This is a no-op after cancel or while already armed, so the listener and timeout are
        // never added twice.
        if (cancelled || !drawn) return

        drawn = false
        // The observer is re-read because the decor's ViewTreeObserver can be replaced between
        // arms.
        observer = decor.viewTreeObserver
        observer.addOnPreDrawListener(preDrawListener)
        decor.postDelayed(timeoutRunnable, timeoutMillis)
    }

    private fun removeListeners() {
        // A dead observer cannot be used, so removal falls back to the decor's current one.
        if (observer.isAlive) {
            observer.removeOnPreDrawListener(preDrawListener)
        } else {
            decor.viewTreeObserver.removeOnPreDrawListener(preDrawListener)
        }
    }

    fun markDrawn() {
        if (drawn) return

        drawn = true
        decor.removeCallbacks(timeoutRunnable)
        removeListeners()
        // This requests the frame that the listener held back.
        decor.invalidate()
        AppLogger.d("LaunchSplash", "stage=first_draw_ready")
    }
}
