/*
 * Tracks which page is visible and for how long. enterPage builds a PageTelemetryContext from the
 * page name, the previous context and any template search in RecommendSourceCache. It publishes
 * that context to PageContextHolder and starts a timer. accumulateVisibleTime and
 * resumeVisibleTimer pause and resume the timer, and exitPage returns the context with the summed
 * visible time and clears the state. The last exited context is kept, so the next page can record
 * where it came from. sendSongEvent tags song actions with a surface derived from the current
 * context.
 */
package app.analytics

import android.os.SystemClock
import app.analytics2.AnalyticsEvents
import app.analytics2.NavigationSourceResolver
import app.analytics2.PageContextHolder
import app.analytics2.PageTelemetryContext
import app.analytics2.RecommendSourceCache
import app.analytics2.TelemetryHub

/**
 * 单例 PageTracker —— 维护“当前 AEM 页面上下文 + 上一个页面上下文 + 可见时长计时器”，
 * 并把歌曲事件埋点发到 [TelemetryHub]。
 */
object PageTracker {
    /** This object, for callers that reach it through an instance. */
    val instance: PageTracker
        get() = this

    /** 推导当前业务页面的稳定 surface；当前 page_name 无对应项时返回 [fallback]。 */
    fun resolveSurface(fallback: String = "player"): String {
        // Matches on the mapped AEM page_name in currentContext, not on currentPageName. For
        // example, "create_song" gives "create", and with no page entered the fallback is
        // returned.
        return when (currentContext?.pageName) {
            "feeds_recommend" -> "home_feed"
            "home_rank" -> "home_rank"
            "create" -> "create"
            "create_song" -> "create"
            "create_inspiration" -> "create_player"
            "create_player" -> "create_player"
            "publish" -> "publish"
            "playlists" -> "playlists"
            "plaza" -> "plaza"
            "player" -> "player"
            "player_queue" -> "player_queue"
            "work_detail" -> "work_detail"
            "profile" -> "profile"
            "me", "profile_self", "creation_result" -> "me"
            else -> fallback
        }
    }

    /** 当前页面的原始（未映射）名称。 */
    var currentPageName: String? = null
        private set

    /**
     * Set by enterPage; null between exitPage and the next enterPage.
     */
    var currentContext: PageTelemetryContext? = null
        private set

    /**
     * Context of the last exited page, used as the predecessor when no page is current.
     */
    private var lastContext: PageTelemetryContext? = null
    /**
     * Elapsed-realtime start of the running visible interval; null while the timer is paused or no
     * page is active.
     */
    private var startTimeMs: Long? = null
    /**
     * Visible time summed across the pause/resume cycles of the current page.
     */
    private var accumulatedDurationMs: Long = 0L

    /**
     * 进入一个 AEM 页面。
     *
     * @param aemPageName 页面标识，经 [AemPageTracking.mapPageName] 映射为 AEM page_name。
     * @param entrySource 入口来源。
     * @param context 可选的完整上下文；其 pageName 与映射结果一致时直接采用。
     *
     * 在 player 页且 [RecommendSourceCache.currentSearch] 存在时，navSource 为 `popular_template`，
     * 并带上对应的歌曲与模板 id。
     */
    fun enterPage(
        aemPageName: String,
        entrySource: String? = null,
        context: PageTelemetryContext? = null
    ): PageTelemetryContext {
        // If a new page is entered without exiting the old one, the still-current page is the
        // predecessor; after an exit, lastContext fills that role.
        val previous = currentContext ?: lastContext
        currentPageName = aemPageName
        val aemName = AemPageTracking.mapPageName(aemPageName)
        // A recorded template search counts only when the mapped page is "player"; on any other
        // page templateOrigin is null.
        val templateOrigin = RecommendSourceCache.currentSearch.takeIf { aemName == "player" }
        // A supplied context whose pageName differs from the mapped name is ignored, and a fresh
        // context is built instead.
        val baseContext = context?.takeIf { it.pageName == aemName }
        // tabName comes from the native page's surface, or else inherits the previous tab. For
        // example, entering "Mine" gives tab "me", while an unlisted page keeps the prior tab.
        val aemCtx = baseContext ?: PageTelemetryContext(
            pageName = aemName,
            tabName = surfaceForPage(aemPageName) ?: previous?.tabName,
            enterFromTab = previous?.tabName,
            enterFromPage = previous?.pageName,
            // An entry source given by the caller comes before the resolved navigation source.
            enterFrom = entrySource ?: if (templateOrigin != null) {
                "popular_template"
            } else {
                NavigationSourceResolver.resolveSource(previous?.pageName, aemName)
            },
            songId = templateOrigin?.songId,
            templateId = templateOrigin?.templateId,
        )
        currentContext = aemCtx
        // Any time accumulated for a page that was never exited is discarded here.
        accumulatedDurationMs = 0L
        startTimeMs = SystemClock.elapsedRealtime()
        PageContextHolder.setCurrent(aemCtx)
        return aemCtx
    }

    /** 离开页面：累计可见时长，返回 (context, durationMs)。 */
    fun exitPage(aemPageName: String): Exit? {
        // A mismatched name, such as a late exit from a page already replaced by another
        // enterPage, returns null and leaves the current page running.
        if (currentPageName != aemPageName) return null
        // Closes any open interval first, so the duration includes time up to now. For example,
        // 1200 ms already accumulated plus a 300 ms open interval yields 1500.
        accumulateVisibleTime()
        val ctx = currentContext ?: return null
        val duration = accumulatedDurationMs.coerceAtLeast(0L)
        // Kept so the next enterPage can fill enterFromPage and enterFromTab.
        lastContext = ctx
        currentPageName = null
        currentContext = null
        accumulatedDurationMs = 0L
        startTimeMs = null
        PageContextHolder.setCurrent(null)
        return Exit(ctx, duration)
    }

    /** 暂停当前计时，并把已经过的时长累加。 */
    fun accumulateVisibleTime() {
        val start = startTimeMs ?: return
        // A negative difference is clamped to 0. startTimeMs is then cleared, so a second call
        // without a resume adds nothing.
        accumulatedDurationMs += (SystemClock.elapsedRealtime() - start).coerceAtLeast(0L)
        startTimeMs = null
    }

    /**
     * 发送歌曲事件；[songId] 为空白时忽略。
     * surface 由 [resolveSurface] 推导，无对应项时回退 [fallbackSurface]。
     */
    fun sendSongEvent(
        songId: String,
        action: String,
        songType: String? = null,
        fallbackSurface: String = "player"
    ) {
        if (songId.isBlank()) return
        TelemetryHub.track(
            AnalyticsEvents.songAction(
                songId = songId,
                action = action,
                surface = resolveSurface(fallbackSurface),
                channel = songType,
            )
        )
    }

    /**
     * 恢复计时，必须配对 [accumulateVisibleTime]。
     */
    fun resumeVisibleTimer() {
        // Does nothing when no page is active. It also leaves an already running interval alone,
        // so repeated calls don't reset its start.
        if (currentContext == null) return
        if (startTimeMs == null) {
            startTimeMs = SystemClock.elapsedRealtime()
        }
    }

    /**
     * Keys are the native names passed to enterPage, before mapPageName is applied; null lets
     * tabName fall back to the previous tab.
     */
    private fun surfaceForPage(nativePageName: String): String? = when (nativePageName) {
        "Home" -> "plaza"
        "Mine" -> "me"
        "Create", "CreateLyrics" -> "create"
        "CreateResults" -> "create"
        "HomeExplore" -> "plaza"
        else -> null
    }

    /**
     * Returned by exitPage; visibleDurationMs is never negative.
     */
    data class Exit(
        val context: PageTelemetryContext,
        val visibleDurationMs: Long
    )
}
