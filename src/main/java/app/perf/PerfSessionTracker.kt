/*
 * Tracks playback sessions by sampling this process's memory and timing display frames, then
 * reports a memory summary and a frame summary when each session ends. start() registers a
 * SessionData in the shared sessions map, takes one memory sample and queues repeat sampling on
 * the main handler. It also adds the session's FrameStats to a single Choreographer callback that
 * all active sessions share, and arms a 300s timeout. Either end() or onTimeout() removes the
 * session, cancels its pending samples, takes a final sample, detaches its frame stats and emits
 * both reports through ReporterHolder.reporter. Whichever of the two runs first wins, and the
 * other returns early because the id is already gone.
 */
package app.perf

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.util.Log
import android.view.Choreographer
import android.view.Display
import androidx.core.content.ContextCompat
import app.telemetry.FrameSummaryContent
import app.telemetry.MemoryContent
import app.telemetry.PlaybackSession
import app.telemetry.ReporterHolder
import app.telemetry.SessionToken
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.roundToInt

/**
 * 实现 [PlaybackSession]。
 *
 * ## 内存采样
 * start() 立即采样一次，随后每 SAMPLE_INTERVAL_MS(5s) 重复，stop() 取起始/峰值/结束/平均 PSS。
 * 每条样本含 PSS 分项(Dalvik/Native/Other)与设备级内存；Dalvik/Native 平均值与设备总内存写入 MemoryContent.extras。
 *
 * ## 帧率监听
 * start() 注册编舞者帧回调，累积 jank 统计；stop() 取消注册并发出 FrameSummaryContent。
 * 帧耗时超过 frameTargetMs 为轻度 jank，超过 2× 为中度 jank，超过 4× 为严重 jank；jank 率按中度与严重计算。
 * 刷新率从 [Display.getRefreshRate] 动态读取并随上报事件一并传递。
 *
 * ## 超时机制
 * 若 300s 内未调用 stop()，强制关闭并标记 timed_out=true。
 */
class PerfSessionTracker(private val application: Application) : PlaybackSession {

    /**
     * One reading from captureMemory, with all sizes truncated to whole MB and usagePct clamped to
     * 0–100.
     */
    private data class MemorySample(
        val totalPssMb: Int,
        val dalvikPssMb: Int,
        val nativePssMb: Int,
        val otherPssMb: Int,
        val usagePct: Int,
        val deviceTotalMb: Int,
    )

    /**
     * One instance per session, filled by the shared frame callback and read once when the session
     * finishes; the counters can only be changed through recordFrame.
     */
    class FrameStats(
        val refreshRate: Int,
        val frameTargetMs: Float,
    ) {
        var frameCount: Long = 0
            private set
        var totalFrameMs: Float = 0f
            private set
        var maxFrameMs: Float = 0f
            private set
        var lightJankCount: Int = 0
            private set
        var mediumJankCount: Int = 0
            private set
        var heavyJankCount: Int = 0
            private set

        /**
         * Example at 60 Hz (target 16.67 ms): a 40 ms frame exceeds 33.3 but not 66.7, so only
         * mediumJankCount grows, while 12 ms counts toward the totals only.
         */
        fun recordFrame(frameMs: Float) {
            frameCount++
            totalFrameMs += frameMs
            if (maxFrameMs < frameMs) maxFrameMs = frameMs
            // The largest threshold is tested first so each frame falls into at most one jank
            // bucket.
            when {
                frameMs > 4f * frameTargetMs -> heavyJankCount++
                frameMs > 2f * frameTargetMs -> mediumJankCount++
                frameMs > frameTargetMs -> lightJankCount++
            }
        }
    }

    private inner class FrameMonitor {
        /**
         * getInstance() returns the Choreographer of the calling thread's looper, so the tracker
         * must be built on a looper thread.
         */
        private val choreographer = Choreographer.getInstance()
        /**
         * Concurrent map because sessions register and unregister from their callers' threads
         * while doFrame iterates it on the frame thread.
         */
        private val statsById = ConcurrentHashMap<Long, FrameStats>()
        @Volatile private var running: Boolean = false
        @Volatile private var lastFrameTimeNanos: Long = 0

        private val frameCallback = object : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                // The first frame after registration has no previous timestamp, so it only seeds
                // lastFrameTimeNanos.
                if (lastFrameTimeNanos > 0) {
                    val frameMs = (frameTimeNanos - lastFrameTimeNanos) / 1_000_000f
                    // Intervals outside 0–1000 ms are dropped, so a long gap between frames does
                    // not count as one huge jank.
                    if (frameMs in 0f..1000f) {
                        for (stats in statsById.values) stats.recordFrame(frameMs)
                    }
                }
                lastFrameTimeNanos = frameTimeNanos
                // The callback fires once per post, so it re-posts itself each frame until
                // unregister clears running.
                if (running) choreographer.postFrameCallback(this)
            }
        }

        fun register(id: Long, stats: FrameStats) {
            statsById[id] = stats
            // Only the first active session starts the callback; later sessions just join
            // statsById.
            if (!running) {
                running = true
                // Reset so the interval counting starts fresh rather than from a timestamp left
                // over from an earlier run.
                lastFrameTimeNanos = 0
                mainHandler.post { choreographer.postFrameCallback(frameCallback) }
            }
        }

        fun unregister(id: Long) {
            statsById.remove(id)
            // The callback is stopped only when the last session leaves.
            if (statsById.isEmpty()) {
                running = false
                mainHandler.post { choreographer.removeFrameCallback(frameCallback) }
            }
        }
    }

    private class SessionData(
        val id: Long,
        val scenario: String,
        val startTime: Long,
        val extras: Map<String, Any?>,
        val frameStats: FrameStats,
    ) {
        val samples: MutableList<MemorySample> = mutableListOf()
        @Volatile private var finished: Boolean = false

        fun isTimedOut(): Boolean = finished
        fun setTimedOut(value: Boolean) { finished = value }
    }

    /**
     * Runs sampling and timeouts on the main thread; sampling posts use the SessionData as token
     * so they can be cancelled per session.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val idCounter = AtomicLong(0)
    private val sessions = ConcurrentHashMap<Long, SessionData>()
    private val frameMonitor = FrameMonitor()

    override fun start(scenario: String, extras: Map<String, Any?>): SessionToken {
        // Ids start at 1 and are never reused.
        val id = idCounter.incrementAndGet()
        val now = SystemClock.elapsedRealtime()
        val token = SessionToken(id, scenario, now)

        val refreshRate = getRefreshRate()
        // The frame target is one refresh period, e.g. 60 Hz gives 16.67 ms and 120 Hz gives 8.33
        // ms.
        val frameStats = FrameStats(refreshRate, if (refreshRate > 0) 1000f / refreshRate else 16.67f)

        val data = SessionData(id, scenario, now, extras, frameStats)
        sessions[id] = data

        captureMemory(data)
        scheduleSampling(data)
        frameMonitor.register(id, frameStats)
        // Posted without a token, so end() does not cancel it; if it fires later, onTimeout finds
        // the id gone and returns.
        mainHandler.postDelayed({ onTimeout(id) }, SESSION_TIMEOUT_MS)
        Log.d(TAG, "start: id=$id scenario=$scenario refreshRate=${refreshRate}Hz extras=$extras")
        return token
    }

    override fun end(token: SessionToken) {
        // Removing first makes a second end(), a late timeout or a queued sample see the session
        // as finished.
        val data = sessions.remove(token.id) ?: return
        // Cancels the pending periodic sample, so the sample below is the last one.
        mainHandler.removeCallbacksAndMessages(data)
        captureMemory(data)
        frameMonitor.unregister(token.id)
        finishSession(data, timedOut = false)
    }

    // ── 外部查询接口 ────────────────────────────────────────────────────────────────

    /** 返回当前最近一个活跃会话的场景名；无会话时返回 "none"。 */
    fun currentScenario(): String = sessions.values.maxByOrNull { it.startTime }?.scenario ?: "none"

    /** 将所有活跃会话标记为 timedOut。 */
    fun markAllTimedOut() {
        // Only sets the flag; emitMemoryStats later reports it as didHitLowMemory, separately from
        // the timed_out extra.
        for (data in sessions.values) data.setTimedOut(true)
    }

    // ── 内部 ────────────────────────────────────────────────────────────

    private fun getRefreshRate(): Int = try {
        val dm = application.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
        val display = dm?.getDisplay(Display.DEFAULT_DISPLAY)
        // Rounds the display rate, e.g. 59.94 to 60, and raises anything below 30 to 30; no
        // display or any exception gives 60.
        display?.refreshRate?.roundToInt()?.coerceAtLeast(30) ?: 60
    } catch (_: Throwable) { 60 }

    private fun onTimeout(sessionId: Long) {
        // Mirrors end() but reports timed_out=true; it reaches here only when stop never came
        // within SESSION_TIMEOUT_MS.
        val data = sessions.remove(sessionId) ?: return
        mainHandler.removeCallbacksAndMessages(data)
        captureMemory(data)
        frameMonitor.unregister(sessionId)
        Log.w(TAG, "autoEnd (timeout): id=$sessionId scenario=${data.scenario}")
        finishSession(data, timedOut = true)
    }

    private fun finishSession(data: SessionData, timedOut: Boolean) {
        // Both reports share one duration measured on the same elapsedRealtime clock as startTime.
        val durationMs = SystemClock.elapsedRealtime() - data.startTime
        emitMemoryStats(data, durationMs, timedOut)
        emitFrameStats(data, durationMs, timedOut)
    }

    private fun emitFrameStats(data: SessionData, durationMs: Long, timedOut: Boolean) {
        val fs = data.frameStats
        // A session that ended before two frames arrived has no intervals, so no frame report is
        // sent.
        if (fs.frameCount <= 0) {
            Log.d(TAG, "emitFrame: no frames for ${data.scenario}, skip")
            return
        }
        val avgMs = fs.totalFrameMs / fs.frameCount
        // Example: 600 frames totalling 12000 ms give a 20 ms average and 50 fps.
        val fps = if (avgMs > 0f) (1000f / avgMs).roundToInt() else fs.refreshRate
        // Only medium and heavy jank count, e.g. 30 of 600 frames gives 5%.
        val jankRate = ((fs.mediumJankCount + fs.heavyJankCount).toFloat() / fs.frameCount.toFloat() * 100f)
            .roundToInt().coerceIn(0, 100)

        val content = FrameSummaryContent(
            scenario = data.scenario,
            refreshRate = fs.refreshRate,
            avgFps = fps,
            jankRatePct = jankRate,
            frameCount = fs.frameCount.toInt(),
            maxFrameMs = fs.maxFrameMs.roundToInt(),
            jankHeavyCount = fs.heavyJankCount,
            durationMs = durationMs,
            extras = data.extras + mapOf(
                "avg_frame_ms" to "%.2f".format(avgMs),
                "jank_light_count" to fs.lightJankCount.toString(),
                "jank_medium_count" to fs.mediumJankCount.toString(),
                "frame_target_ms" to "%.2f".format(fs.frameTargetMs),
                "timed_out" to timedOut.toString(),
            ),
        )
        ReporterHolder.reporter.reportFrameSummary(content)
    }

    private fun emitMemoryStats(data: SessionData, durationMs: Long, timedOut: Boolean) {
        val samples = data.samples
        if (samples.isEmpty()) {
            Log.w(TAG, "emitMemory: no samples for ${data.scenario}, skip")
            return
        }
        // The first sample comes from start() and the last usually from end() or the timeout,
        // unless that capture failed.
        val startMb = samples.first().totalPssMb
        val endMb = samples.last().totalPssMb
        val peakMb = samples.maxOf { it.totalPssMb }
        // Averages are truncated, e.g. samples of 100 and 101 MB give 100.
        val avgMb = samples.map { it.totalPssMb }.average().toInt()
        val avgUsage = samples.map { it.usagePct }.average().toInt().coerceIn(0, 100)
        val dalvikAvgMb = samples.map { it.dalvikPssMb }.average().toInt()
        val nativeAvgMb = samples.map { it.nativePssMb }.average().toInt()
        val deviceTotalMb = samples.last().deviceTotalMb

        // In the extras merge, later maps win on duplicate keys, so the fixed keys override
        // session extras, which override the device context.
        val deviceCtx = PerfContext.collectDeviceContext(application)
        val content = MemoryContent(
            scenario = data.scenario,
            startMb = startMb,
            peakMb = peakMb,
            endMb = endMb,
            avgMb = avgMb,
            avgUsagePct = avgUsage,
            didHitLowMemory = data.isTimedOut(),
            sampleCount = samples.size,
            extras = deviceCtx + data.extras + mapOf(
                "dalvik_pss_avg_mb" to dalvikAvgMb.toString(),
                "native_pss_avg_mb" to nativeAvgMb.toString(),
                "device_total_mem_mb" to deviceTotalMb.toString(),
                "duration_ms" to durationMs.toString(),
                "timed_out" to timedOut.toString(),
            ),
        )
        ReporterHolder.reporter.reportMemorySnapshot(content)
    }

    private fun captureMemory(data: SessionData) {
        try {
            val am = ContextCompat.getSystemService(application, ActivityManager::class.java) ?: return
            val pids = intArrayOf(Process.myPid())
            val memInfos = am.getProcessMemoryInfo(pids)
            val memInfo = memInfos.firstOrNull() ?: return
            // totalMem is in bytes, while the PSS values from getProcessMemoryInfo are in KB.
            val totalMem = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }.totalMem

            // usagePct divides PSS in KB by total memory in KB, e.g. 409600 KB out of 8 GiB gives
            // 4; deviceTotalMb gives 8192. Any exception, including a zero divisor, drops the
            // sample.
            data.samples.add(
                MemorySample(
                    totalPssMb = memInfo.totalPss / 1024,
                    dalvikPssMb = memInfo.dalvikPss / 1024,
                    nativePssMb = memInfo.nativePss / 1024,
                    otherPssMb = memInfo.otherPss / 1024,
                    usagePct = (memInfo.totalPss.toLong() * 100L / (totalMem / 1024L)).toInt().coerceIn(0, 100),
                    deviceTotalMb = (totalMem / (1024L * 1024L)).toInt(),
                ),
            )
        } catch (_: Throwable) {
            // 内存采样失败不中断业务流程
        }
    }

    private fun scheduleSampling(data: SessionData) {
        // postAtTime uses the uptimeMillis clock, and the token lets
        // removeCallbacksAndMessages(data) cancel this post.
        mainHandler.postAtTime(
            { sampleAndReschedule(data) },
            data,
            SystemClock.uptimeMillis() + SAMPLE_INTERVAL_MS,
        )
    }

    private fun sampleAndReschedule(data: SessionData) {
        // A sample already queued when the session was removed does nothing and does not
        // reschedule.
        if (sessions[data.id] == null) return
        captureMemory(data)
        scheduleSampling(data)
    }

    companion object {
        private const val TAG = "PerfSession"
        private const val SAMPLE_INTERVAL_MS = 5_000L
        private const val SESSION_TIMEOUT_MS = 300_000L
    }
}
