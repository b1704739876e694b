/*
 * Measures a cold launch as five uptime timestamps and reports it once as LaunchContent. Direct
 * calls record t0/t1 and t2. attachFirstFrameListener stamps t3 on the first draw and posts a
 * frame callback that stamps t4 a frame later. Reporting needs both arm() and t4, and whichever
 * comes second reaches emitIfComplete with the timeline complete. Each timestamp keeps its first
 * value, guarded by the -1 check.
 */
package app.perf

import android.app.Activity
import android.content.Context
import android.os.Process
import android.os.SystemClock
import android.util.Log
import android.view.Choreographer
import android.view.View
import android.view.ViewTreeObserver
import androidx.core.content.edit
import app.AppServices
import app.devicephone.SessionState
import app.telemetry.LaunchContent
import app.telemetry.ReporterHolder
import java.util.concurrent.atomic.AtomicBoolean

object LaunchMonitor {

    // Launch timeline: t0 process start, t1 application start, t2 activity create,
    // t3 first frame, t4 interactive. -1 means not recorded yet.
    @Volatile
    private var processStartMs: Long = -1L

    @Volatile
    private var appStartMs: Long = -1L

    @Volatile
    private var activityCreateMs: Long = -1L

    @Volatile
    private var firstFrameMs: Long = -1L

    @Volatile
    private var interactiveMs: Long = -1L

    /**
     * compareAndSet on this flag lets only one caller report, even if arm() and markInteractive
     * race.
     */
    private val emitted = AtomicBoolean(false)

    @Volatile
    private var armed: Boolean = false

    fun recordApplicationStart() {
        if (appStartMs != -1L) return
        // getStartUptimeMillis shares the uptime clock of SystemClock.uptimeMillis, so t1 - t0 is
        // the time from process start to this call.
        processStartMs = Process.getStartUptimeMillis()
        appStartMs = SystemClock.uptimeMillis()
        Log.i("LaunchMonitor", "recordApplicationStart: t0=$processStartMs, t1=$appStartMs")
    }

    fun recordActivityCreate() {
        if (activityCreateMs != -1L) return
        activityCreateMs = SystemClock.uptimeMillis()
        Log.d("LaunchMonitor", "recordActivityCreate: t2=$activityCreateMs")
    }

    fun attachFirstFrameListener(activity: Activity) {
        // If there is no window, or the first frame is already stamped, no listener is added.
        val decorView = activity.window?.decorView ?: return
        if (firstFrameMs != -1L) return

        val listener = FirstFrameListener(decorView)
        decorView.viewTreeObserver.addOnDrawListener(listener)
    }

    /**
     * Reached only through the frame callback posted on the first draw, so t3 is already set when
     * the segments are computed.
     */
    private fun markInteractive() {
        if (interactiveMs != -1L) return
        interactiveMs = SystemClock.uptimeMillis()
        Log.i("LaunchMonitor", "markInteractive: t4=$interactiveMs, total=${interactiveMs - appStartMs}ms")

        emitIfComplete()
    }

    // Reports the cold launch once, after arm() and once the timeline is complete.
    private fun emitIfComplete() {
        if (!armed) return

        if (appStartMs == -1L || interactiveMs == -1L) {
            Log.w("LaunchMonitor", "emit: skip, timeline incomplete: t1=$appStartMs t4=$interactiveMs")
            return
        }
        // Returning here, before compareAndSet, leaves emitted false, so a later call can still
        // report.
        val ctx = AppContextHolder.getApplication() ?: run {
            Log.w("LaunchMonitor", "emit: skip, LaunchContext not initialized")
            return
        }

        if (!emitted.compareAndSet(false, true)) return

        // Without a positive process start time, the total falls back to t4 - t1.
        val t0 = if (processStartMs > 0L) processStartMs else appStartMs
        val startupTotal = interactiveMs - t0

        val processCreateMs: Long? = if (processStartMs > 0L) appStartMs - processStartMs else null
        val appInitMs: Long? = if (activityCreateMs > 0L) activityCreateMs - appStartMs else null
        // Example: t0=1000, t1=1200, t2=1500, t3=1900, t4=1950 gives process 200, appInit 300,
        // firstFrame 400, interactive 50 and total 950 ms. With t2 unset, firstFrame is measured
        // from t1 instead.
        val firstFrameSegmentStart: Long = if (activityCreateMs > 0L && firstFrameMs > 0L)
            activityCreateMs else appStartMs
        val firstFrameMs1FrameMs = firstFrameMs - firstFrameSegmentStart
        val interactiveTransientMs = interactiveMs - firstFrameMs

        // Called only after compareAndSet, so the first-launch flag is consumed at most once per
        // process here.
        val checkFirstInstall = consumeFirstLaunch(ctx)
        val loggedInSnapshot = readConsent()

        val networkKind = PerfContext.networkType(ctx)
        val dc = PerfContext.collectDeviceContext(ctx)
        // On a shared key the launch values override the device context. A null segment becomes an
        // empty string, not the text null.
        val launchExtra: Map<String, String> = dc + mapOf(
            "process_create_ms" to processCreateMs.toString().let { if (it == "null") "" else it },
            "app_init_ms" to appInitMs.toString().let { if (it == "null") "" else it },
            "first_frame_ms" to firstFrameMs1FrameMs.toString(),
            "interactive_ms" to interactiveTransientMs.toString(),
            "home_total_ms" to startupTotal.toString(),
            "t0_process_start" to processStartMs.toString(),
            "t1_app_start" to appStartMs.toString(),
            "t2_activity_create" to activityCreateMs.toString(),
            "t3_first_frame" to firstFrameMs.toString(),
            "t4_interactive" to interactiveMs.toString(),
        )

        val content = LaunchContent(
            launchType = "cold",
            homeTotalMs = startupTotal,
            processCreateMs = processCreateMs,
            activityCreateMs = appInitMs,
            firstFrameMs = firstFrameMs1FrameMs,
            interactiveMs = interactiveTransientMs,
            networkType = networkKind,
            isFirstInstall = checkFirstInstall,
            isLoggedIn = loggedInSnapshot,
            extras = launchExtra,
        )
        Log.i(
            "LaunchMonitor",
            "emit: homeTotal=${startupTotal}ms, breakdown=process=$processCreateMs/appInit=$appInitMs/firstFrame=$firstFrameMs1FrameMs/interactive=$interactiveTransientMs"
        )
        ReporterHolder.reporter.reportLaunch(content)
    }

    private fun readConsent(): Boolean? {
        return try {
            // A value that is not a SessionState, Unknown, or any exception all yield null.
            val session = AppServices.authRepository.sessionState.value as? SessionState ?: return null
            when (session) {
                is SessionState.Granted -> true
                is SessionState.Denied -> false
                SessionState.Unknown -> null
            }
        } catch (_: Throwable) {
            null
        }
    }

    // True only for the first launch; the flag is persisted on that launch.
    private fun consumeFirstLaunch(ctx: Context): Boolean {
        val prefs = ctx.getSharedPreferences("hh_launch_monitor", Context.MODE_PRIVATE)
        val hasLaunched = prefs.getBoolean("has_launched_before", false)
        if (!hasLaunched) {
            prefs.edit { putBoolean("has_launched_before", true) }
        }
        return !hasLaunched
    }

    /**
     * When t4 is already set, this can report at once. Later calls add nothing because emitted is
     * set.
     */
    fun arm() {
        armed = true
        emitIfComplete()
    }

    /**
     * Later draws return at the guard until the posted removal runs.
     */
    private class FirstFrameListener(private val view: View) : ViewTreeObserver.OnDrawListener {
        override fun onDraw() {
            if (firstFrameMs != -1L) return
            firstFrameMs = SystemClock.uptimeMillis()
            Log.d("LaunchMonitor", "observeFirstFrame: t3=$firstFrameMs")

            // ViewTreeObserver forbids removing an OnDrawListener inside onDraw, so removal is
            // posted to run after this draw. Errors there are ignored.
            view.post {
                try {
                    view.viewTreeObserver.removeOnDrawListener(this)
                } catch (e: Throwable) {
                }
            }

            Choreographer.getInstance().postFrameCallback {
                markInteractive()
            }
        }
    }
}
