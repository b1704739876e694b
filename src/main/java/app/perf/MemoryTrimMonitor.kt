/*
 * Turns system memory-pressure callbacks into MemoryTrimContent reports carrying this process's
 * PSS, device memory and whether any activity is started. registerOn is the only way to build an
 * instance, and it attaches both the component callbacks and the activity lifecycle callbacks to
 * the application. Each reported trim level, and every onLowMemory, first asks the optional
 * tracker to markAllTimedOut and then takes one memory snapshot. Snapshot failures are logged and
 * dropped.
 */
package app.perf

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.os.Bundle
import android.os.Process
import android.util.Log
import androidx.core.content.ContextCompat
import app.telemetry.MemoryTrimContent
import app.telemetry.ReporterHolder

class MemoryTrimMonitor private constructor(
    private val application: Application,
    private val inFlightProvider: PerfSessionTracker?,
) {

    companion object {
        fun registerOn(
            application: Application,
            inFlightProvider: PerfSessionTracker?,
        ): MemoryTrimMonitor {
            val monitor = MemoryTrimMonitor(application, inFlightProvider)
            monitor.register()
            return monitor
        }
    }

    /**
     * Number of activities between onStart and onStop. Decrements are floored at 0, so an
     * unmatched stop cannot make it negative.
     */
    @Volatile private var startedCount: Int = 0

    private val componentCallbacks = object : ComponentCallbacks2 {
        override fun onTrimMemory(level: Int) {
            val levelStr = levelName(level) ?: return
            emitSnapshot(levelStr)
        }

        override fun onLowMemory() {
            // levelName maps RUNNING_CRITICAL to a non-null name, so the !! cannot throw, and low
            // memory is reported as running_critical.
            emitSnapshot(levelName(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)!!)
        }

        override fun onConfigurationChanged(newConfig: Configuration) {}
    }

    private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) { startedCount++ }
        override fun onActivityStopped(activity: Activity) {
            startedCount = (startedCount - 1).coerceAtLeast(0)
        }
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    private fun register() {
        application.registerComponentCallbacks(componentCallbacks)
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks)
        Log.i("MemoryTrim", "attached")
    }

    private fun emitSnapshot(level: String) {
        // Runs before the memory queries, so it happens even when the snapshot below fails or
        // returns early.
        inFlightProvider?.markAllTimedOut()
        try {
            val am = ContextCompat.getSystemService(application, ActivityManager::class.java) ?: return
            val procMemInfo = am.getProcessMemoryInfo(intArrayOf(Process.myPid()))

            val myPid = procMemInfo.firstOrNull() ?: return
            val memInfo = ActivityManager.MemoryInfo()
            am.getMemoryInfo(memInfo)

            // PSS fields are in kB and totalMem is in bytes, so both sides of the percentage are
            // in kB. For example, totalPss 204800 kB on a 4 GiB device gives 200 MB and 20480000 /
            // 4194304 = 4 percent after integer division.
            val pssMb = (myPid.totalPss / 1024).toInt()
            val usagePct = ((myPid.totalPss.toLong() * 100L) / (memInfo.totalMem / 1024L).toLong()).toInt()
                .coerceIn(0, 100)
            val sceneName = inFlightProvider?.currentScenario() ?: "none"

            val extra = PerfContext.collectDeviceContext(application) + mapOf(
                "dalvik_pss_mb" to (myPid.dalvikPss / 1024).toString(),
                "native_pss_mb" to (myPid.nativePss / 1024).toString(),
                "device_total_mem_mb" to (memInfo.totalMem / (1024L * 1024L)).toString(),
                "system_low_memory" to memInfo.lowMemory.toString(),
            )
            val content = MemoryTrimContent(
                reason = level,
                usedMb = pssMb,
                usagePct = usagePct,
                inForeground = isAppVisible(),
                activeScenario = sceneName,
                extras = extra,
            )
            ReporterHolder.reporter.reportMemoryTrim(content)

        } catch (e: Throwable) {
            Log.w("MemoryTrim", "emit failed", e)
        }
    }

    // Null means the level is not reported.
    private fun levelName(level: Int): String? = when (level) {
        ComponentCallbacks2.TRIM_MEMORY_BACKGROUND -> "background"
        ComponentCallbacks2.TRIM_MEMORY_MODERATE -> "moderate"
        ComponentCallbacks2.TRIM_MEMORY_COMPLETE -> "complete"
        ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE -> "running_moderate"
        ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW -> "running_low"
        ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL -> "running_critical"
        // UI_HIDDEN maps to null. An unlisted level is named by its number, so 25 becomes
        // level_25.
        ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN -> null
        else -> "level_$level"
    }

    /**
     * True while at least one activity is started. This becomes the inForeground value of each
     * report.
     */
    fun isAppVisible(): Boolean = startedCount > 0
}
