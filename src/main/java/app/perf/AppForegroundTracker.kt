/*
 * Keeps an "app_foreground" session open on the PlaybackSession while at least one activity is
 * started, by counting activity start and stop callbacks. The session closes when the count
 * returns to zero. register wires the callbacks once and, given initialForeground, counts one
 * activity and opens a session at once. While a session is open, a main-thread timer closes and
 * reopens it every four minutes.
 */
package app.perf

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import app.telemetry.PlaybackSession
import app.telemetry.SessionToken

internal class AppForegroundTracker(
    private val application: Application,
    private val session: PlaybackSession,
    private val extras: Map<String, Any?>
) : Application.ActivityLifecycleCallbacks {

    companion object {
        /**
         * 240,000 ms, that is four minutes per session slice.
         */
        private const val SESSION_SPLIT_MS = 240_000L
    }

    private var registered = false
    private var startedActivityCount = 0
    private var sessionHandle: SessionToken? = null
    private val handler = Handler(Looper.getMainLooper())

    // Splits a long foreground stay into consecutive sessions.
    private val timeoutTask = Runnable {
        // Does nothing once no activity is started, so no session is reopened in the background.
        if (startedActivityCount <= 0) return@Runnable
        stopSession()
        startSession()
    }

    fun register(initialForeground: Boolean) {
        if (registered) return
        registered = true
        application.registerActivityLifecycleCallbacks(this)
        if (initialForeground) {
            startedActivityCount = 1
            startSession()
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {
        startedActivityCount++
        if (startedActivityCount == 1) {
            startSession()
        }
    }

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {
        // Clamped at zero so an unmatched stop cannot make the count negative.
        startedActivityCount = (startedActivityCount - 1).coerceAtLeast(0)
        if (startedActivityCount == 0) {
            stopSession()
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    private fun startSession() {
        if (sessionHandle != null) return
        sessionHandle = session.start("app_foreground", extras)
        // Clearing first leaves at most one pending split timer.
        handler.removeCallbacks(timeoutTask)
        handler.postDelayed(timeoutTask, SESSION_SPLIT_MS)
    }

    private fun stopSession() {
        handler.removeCallbacks(timeoutTask)
        sessionHandle?.let(session::end)
        sessionHandle = null
    }
}
