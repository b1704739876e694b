/*
 * Turns each record handed to this PerfEventSink into one AemAnalytics event of category "SYS",
 * then logs a one-line summary. The record's fields go onto fixed keys c1 to c9 as strings, and
 * "ext" holds the record's extras as a JSON object string. Each report runs inside runCatching, so
 * any exception from tracking or logging is caught and logged as a warning instead of reaching the
 * caller. When trackEvent throws, the summary line is not written.
 */
package app.perf

import android.util.Log
import app.analytics.AemAnalytics
import app.telemetry.FrameSummaryContent
import app.telemetry.LaunchContent
import app.telemetry.MemoryContent
import app.telemetry.MemoryTrimContent
import app.telemetry.PerfEventSink
import app.telemetry.PlaybackStartContent
import org.json.JSONObject

class PerfReporter : PerfEventSink {
    /**
     * Empty extras yield "{}" without building a JSONObject; otherwise the map is serialized as
     * one object, e.g. a map of "a" to 1 gives {"a":1}.
     */
    private fun toJsonString(extras: Map<String, Any?>): String {
        if (extras.isEmpty()) return "{}"
        return JSONObject(extras).toString()
    }

    override fun reportMemorySnapshot(record: MemoryContent) {
        runCatching {
            // A linkedMapOf keeps the keys in c1 to c8 order; numbers and the low-memory flag are
            // sent as their toString text, e.g. a true didHitLowMemory as "true".
            AemAnalytics.trackEvent(
                "perf_memory_snapshot",
                "SYS",
                linkedMapOf(
                    "c1" to record.scenario,
                    "c2" to record.startMb.toString(),
                    "c3" to record.peakMb.toString(),
                    "c4" to record.endMb.toString(),
                    "c5" to record.avgMb.toString(),
                    "c6" to record.avgUsagePct.toString(),
                    "c7" to record.didHitLowMemory.toString(),
                    "c8" to record.sampleCount.toString(),
                    "ext" to toJsonString(record.extras)
                )
            )
            Log.i(
                TAG,
                "reportMemorySnapshot: scenario=${record.scenario} peak=${record.peakMb}MB avg=${record.avgMb}MB samples=${record.sampleCount}"
            )
        }.onFailure { Log.w(TAG, "reportMemorySnapshot: failed", it) }
    }

    override fun reportMemoryTrim(record: MemoryTrimContent) {
        runCatching {
            AemAnalytics.trackEvent(
                "perf_memory_trim",
                "SYS",
                linkedMapOf(
                    "c1" to record.reason,
                    "c2" to record.usedMb.toString(),
                    "c3" to record.usagePct.toString(),
                    "c4" to record.inForeground.toString(),
                    "c5" to record.activeScenario,
                    "ext" to toJsonString(record.extras)
                )
            )
            // Logged at warning level, where the other reports use info.
            Log.w(
                TAG,
                "reportMemoryTrim: reason=${record.reason} used=${record.usedMb}MB usage=${record.usagePct}% fg=${record.inForeground} scenario=${record.activeScenario}"
            )
        }.onFailure { Log.w(TAG, "reportMemoryTrim: failed", it) }
    }

    override fun reportLaunch(record: LaunchContent) {
        runCatching {
            // Null fields get different placeholders. For example, isLoggedIn null,
            // processCreateMs null and activityCreateMs 120 send c5 "unknown", c6 "" and c7 "120".
            AemAnalytics.trackEvent(
                "perf_launch_cold",
                "SYS",
                linkedMapOf(
                    "c1" to record.launchType,
                    "c2" to record.networkType,
                    "c3" to record.homeTotalMs.toString(),
                    "c4" to record.isFirstInstall.toString(),
                    "c5" to (record.isLoggedIn?.toString() ?: "unknown"),
                    "c6" to (record.processCreateMs?.toString() ?: ""),
                    "c7" to (record.activityCreateMs?.toString() ?: ""),
                    "c8" to record.firstFrameMs.toString(),
                    "c9" to record.interactiveMs.toString(),
                    "ext" to toJsonString(record.extras)
                )
            )
            // The log line omits the per-phase timings that the event carries.
            Log.i(TAG, "reportLaunch: total=${record.homeTotalMs}ms type=${record.launchType} loggedIn=${record.isLoggedIn}")
        }.onFailure { Log.w(TAG, "reportLaunch: failed", it) }
    }

    override fun reportPlaybackStart(record: PlaybackStartContent) {
        runCatching {
            // cacheHit goes out as "1" or "0", not as "true"/"false" like the booleans of the
            // other events; a null prepareMs or bufferToPlayMs becomes an empty string.
            AemAnalytics.trackEvent(
                "perf_playback_start",
                "SYS",
                linkedMapOf(
                    "c1" to record.mediaType,
                    "c2" to record.sourceType,
                    "c3" to record.networkType,
                    "c4" to record.totalLatencyMs.toString(),
                    "c5" to if (record.cacheHit) "1" else "0",
                    "c6" to (record.prepareMs?.toString() ?: ""),
                    "c7" to (record.bufferToPlayMs?.toString() ?: ""),
                    "ext" to toJsonString(record.extras)
                )
            )
            Log.i(
                TAG,
                "reportPlaybackStart: total=${record.totalLatencyMs}ms prepare=${record.prepareMs} bufferToPlay=${record.bufferToPlayMs} cache=${record.cacheHit} net=${record.networkType}"
            )
        }.onFailure { Log.w(TAG, "reportPlaybackStart: failed", it) }
    }

    override fun reportFrameSummary(record: FrameSummaryContent) {
        runCatching {
            // Same pattern for frame statistics: c1 to c8 hold the scenario and the rate, jank and
            // duration figures, each as its toString text.
            AemAnalytics.trackEvent(
                "perf_frame_summary",
                "SYS",
                linkedMapOf(
                    "c1" to record.scenario,
                    "c2" to record.refreshRate.toString(),
                    "c3" to record.avgFps.toString(),
                    "c4" to record.jankRatePct.toString(),
                    "c5" to record.frameCount.toString(),
                    "c6" to record.maxFrameMs.toString(),
                    "c7" to record.jankHeavyCount.toString(),
                    "c8" to record.durationMs.toString(),
                    "ext" to toJsonString(record.extras)
                )
            )
            Log.i(
                TAG,
                "reportFrameSummary: scenario=${record.scenario} avgFps=${record.avgFps} jankRate=${record.jankRatePct}% frames=${record.frameCount} heavy=${record.jankHeavyCount} maxFrame=${record.maxFrameMs}ms refreshRate=${record.refreshRate}Hz"
            )
        }.onFailure { Log.w(TAG, "reportFrameSummary: failed", it) }
    }

    companion object {
        private const val TAG = "PerfReporter"
    }
}
