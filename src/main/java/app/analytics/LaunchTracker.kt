/*
 * Follows app foreground and background by counting started activities, and reports launch,
 * foreground and background events. register must run first. reportColdStart sends the single cold
 * launch. When the count goes from 0 to 1 after a stop, a warm launch and the background gap are
 * reported. When it drops to 0, the foreground stay is reported and the cache engine is flushed.
 * Both launch kinds start startupTimer, and trackPageView finishes it. Attribution parsed from
 * intents is held in a cold slot and a warm slot, and each slot is consumed once.
 */
package app.analytics

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Process
import android.os.SystemClock
import app.analytics2.AnalyticsEvents
import app.analytics2.CommentMapper
import app.analytics2.LoadTimer
import app.analytics2.TelemetryHub
import app.playback2.CacheEngineHolder

/**
 * App 冷启/热启 + 前台停留 上报。
 *
 * 以 [Application.ActivityLifecycleCallbacks] 跟踪前后台，[register] 注册回调（仅一次）。
 * 冷启由 [reportColdStart] 显式上报，仅记一次；从后台回到前台时上报热启与后台间隔，并在下一帧补报当前页。
 * 切后台：上报前台停留时长后立即 flush 缓存引擎。
 */
object LaunchTracker : Application.ActivityLifecycleCallbacks {

    /**
     * Until register runs, reportColdStart and trackPageView do nothing.
     */
    private var registered = false
    /**
     * Counts activities started but not yet stopped. Only the 0→1 and 1→0 transitions do any work.
     */
    private var activeActivityCount = 0
    // 进入前台 / 切到后台的时刻（elapsedRealtime），0 表示无记录。
    private var foregroundStartMs = 0L
    /**
     * A positive value is what marks a start as a return from background. It stays 0 until the
     * first stop.
     */
    private var backgroundStartMs = 0L
    private var application: Application? = null

    // 拉起归因：cold 在冷启上报时消费，warm 在热启上报时消费；上报后即清。
    private var coldAttribution = LaunchAttribution()
    private var warmAttribution = LaunchAttribution()
    /**
     * Also decides which slot recordIntent writes to.
     */
    private var coldStartReported = false

    /**
     * 启动计时器：冷启/热启时开始，[trackPageView] 结束。
     */
    private val startupTimer = LoadTimer()

    @Volatile
    private var foreground = false

    val isForeground: Boolean get() = foreground

    /** 记录冷启归因。 */
    fun setColdAttribution(intent: Intent?) {
        coldAttribution = parseAttribution(intent)
    }

    /** 仅在后台时记录：冷启已上报则记为热启归因，否则记为冷启归因。 */
    fun recordIntent(intent: Intent?) {
        // Intents that arrive while in the foreground are ignored.
        if (foreground) return
        val attribution = parseAttribution(intent)
        if (coldStartReported) warmAttribution = attribution else coldAttribution = attribution
    }

    /** 仅在后台时记录热启归因。 */
    fun setWarmAttribution(intent: Intent?) {
        if (!foreground) warmAttribution = parseAttribution(intent)
    }

    private fun parseAttribution(intent: Intent?): LaunchAttribution =
        fromUri(intent?.data)

    /**
     * 首次启动判定：共享偏好标志位；首次调用返回 true 并写入标志。
     */
    private fun isFirstLaunch(): Boolean {
        // Without register, application is null and no launch counts as first.
        val app = application ?: return false
        val prefs = app.getSharedPreferences("product_telemetry", Context.MODE_PRIVATE)
        val hasLaunched = prefs.getBoolean("has_launched", false)
        if (!hasLaunched) {
            // After this write, later calls return false, in this process and in later ones, for
            // as long as the preferences persist.
            prefs.edit().putBoolean("has_launched", true).apply()
        }
        return !hasLaunched
    }

    /**
     * 注册生命周期回调（仅一次）；isMainProcess 为 true 时按已有一个前台 Activity 开始计时。
     */
    fun register(application: Application, isMainProcess: Boolean) {
        if (registered) return
        registered = true
        this.application = application
        application.registerActivityLifecycleCallbacks(this)
        if (isMainProcess) {
            // Assumes one activity is already started, so its onActivityStopped brings the count
            // to 0 and measures the stay from this moment.
            activeActivityCount = 1
            foregroundStartMs = SystemClock.elapsedRealtime()
            foreground = true
        }
    }

    /**
     * 前台时结束启动计时，计时器给出事件则上报。
     */
    fun trackPageView(defaultPage: String) {
        if (registered && foreground) {
            // Only a non-null event from finish is tracked.
            val event = startupTimer.finish(defaultPage, SystemClock.uptimeMillis(), "success", "none")
            if (event != null) {
                TelemetryHub.track(event)
            }
        }
    }

    /**
     * 显式上报冷启：仅记一次（coldStartReported），以进程启动时刻开始计时并消费冷启归因。
     */
    fun reportColdStart() {
        if (!registered || coldStartReported) return
        coldStartReported = true

        // Process start uptime is used so that the cold measurement covers time spent before this
        // call. It is on the same uptime clock as trackPageView.
        val coldStartStartMs = Process.getStartUptimeMillis()
        startupTimer.start(coldStartStartMs)
        val cold = coldAttribution
        coldAttribution = LaunchAttribution()
        // isFirstLaunch runs while the arguments are built, and sets the persisted flag as a side
        // effect.
        TelemetryHub.track(
            AnalyticsEvents.appLaunch(
                "cold",
                cold.launchSource,
                isFirstLaunch(),
                cold.sourceSongId,
                cold.shareId,
            ),
        )
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityDestroyed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityStarted(activity: Activity) {
        activeActivityCount += 1
        // Starting another activity while one is already visible changes only the count.
        if (activeActivityCount != 1) return
        val nowMs = SystemClock.elapsedRealtime()
        // On the first start after launch backgroundStartMs is 0, so no warm launch is sent, but
        // foreground timing still begins below.
        val wasBackgrounded = backgroundStartMs > 0
        when {
            wasBackgrounded -> {
                // 回到前台：消费热启归因并上报热启与后台间隔。
                val gap = (nowMs - backgroundStartMs).coerceAtLeast(0)
                // For example, a stop at 10,000 ms and a start at 70,000 ms give gap 60,000. If
                // shouldReport returns true, TelemetryHub.flush runs before the warm launch is
                // tracked, and the same flag goes into the foreground event.
                val report = CommentMapper.shouldReport(gap)
                val warm = warmAttribution
                warmAttribution = LaunchAttribution()
                if (report) TelemetryHub.flush()
                // This measurement is finished by the page view posted below.
                startupTimer.start(SystemClock.uptimeMillis())
                TelemetryHub.track(
                    AnalyticsEvents.appLaunch(
                        "warm",
                        warm.launchSource,
                        false,
                        warm.sourceSongId,
                        warm.shareId,
                    ),
                )
                TelemetryHub.track(AnalyticsEvents.appForeground(gap, report))
            }
        }
        foregroundStartMs = nowMs
        // Resetting to 0 means the next start counts as a return only after another stop.
        backgroundStartMs = 0
        foreground = true
        PageTracker.resumeVisibleTimer()
        if (wasBackgrounded) {
            // 下一帧补报当前页
            activity.window.decorView.post {
                val name = PageTracker.currentContext?.pageName ?: "unknown"
                trackPageView(name)
            }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // Coercion keeps the count from going below 0 if stops outnumber starts.
        activeActivityCount = (activeActivityCount - 1).coerceAtLeast(0)
        if (activeActivityCount != 0) return
        val nowMs = SystemClock.elapsedRealtime()
        // With no recorded foreground start, the stay is reported as 0.
        val stayMs = if (foregroundStartMs > 0) (nowMs - foregroundStartMs).coerceAtLeast(0) else 0L
        TelemetryHub.track(AnalyticsEvents.appBackground(stayMs, "system"))
        PageTracker.accumulateVisibleTime()
        foregroundStartMs = 0L
        backgroundStartMs = nowMs
        foreground = false
        // Runs on every move to background, after the stay has been tracked.
        CacheEngineHolder.engine.flush()
    }
}
