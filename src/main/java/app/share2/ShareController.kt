/*
 * Drives a song share flow: the entry points check authentication, then load either a fixed
 * snapshot into the song fields or only a feed index, push that content into a lazily built
 * ShareLinkController and raise the sharing flag. Link creation happens in startShare, which calls
 * the community repository in the host scope, logs telemetry and hands a full URL to a callback.
 * While songId is null the getters fall back to resolveSong, so index-based shares follow the live
 * now-playing or feed song. close ends the session, logs a duration if shareNativeEvent started a
 * timer, and resets all per-share state.
 */
package app.share2

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.mutableStateOf
import app.AppServices
import app.analytics.PageTracker
import app.analytics2.AnalyticsEvents
import app.analytics2.ShareChannelListBuilder
import app.analytics2.TelemetryHub
import app.deeplink.Environment
import app.deeplink.HostRegistry
import app.deeplink.Market
import app.profile.MySong
import app.resources.ResourceIds
import app.share.api.PendingRequestTracker
import app.share.api.SharePlatform
import app.share.api.ShareEntrySource
import app.share.api.ShareServiceFactory
import app.share.api.ShareErrorCode
import app.share.api.ShareStatus
import app.share.result.AppError
import app.share.result.Result2
import clock.AppClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The host supplies song lookup, messages and the auth check; when requireAuthenticated returns
 * false, a share waits in pendingAction instead of running.
 */
internal class ShareController(
    context: Context,
    private val scope: CoroutineScope,
    private val feedSongAt: (Int) -> ShareSongSnapshot?,
    private val externalNowPlaying: () -> ShareSongSnapshot?,
    private val nowPlayingIndex: () -> Int?,
    private val currentArtist: () -> String?,
    private val toast: (String) -> Unit,
    private val localized: (Int, Array<out Any>) -> String,
    private val requireAuthenticated: () -> Boolean,
    private val onShareLinkReady: (String) -> Unit
) {
    private val appContext = context.applicationContext
    /**
     * Compose snapshot state, so a composition that reads getIsSharing is told when a share opens
     * or closes.
     */
    private val sharing = mutableStateOf(false)
    /**
     * Holds at most one deferred share; a newer unauthenticated request replaces an older one.
     */
    private var pendingAction: (() -> Unit)? = null
    /**
     * Feed position that resolveSong uses only while songId is null.
     */
    private val currentIndex = mutableStateOf(0)
    /**
     * Non-null only for work or snapshot shares; whether it is set decides if the getters read
     * these fields or resolve the live song.
     */
    private var songId: String? = null
    private var title: String? = null
    private var url: String? = null
    private var imageUrl: String? = null
    private var artist: String? = null
    private var durationMs: Long? = null

    /**
     * Channels already reported as impressions in this share session, so each is tracked once
     * until the next share or close.
     */
    private val sentChannels = mutableSetOf<String>()
    /**
     * Elapsed-realtime mark set by shareNativeEvent; while it is null, close sends no duration
     * event.
     */
    private var shareStartTime: Long? = null
    private var shareSource: ShareEntrySource = ShareEntrySource.OTHER

    /**
     * Built on first access, so the factory reads appContext, scope and localized from a fully
     * constructed instance.
     */
    @get:JvmName("shareSheetLazy") private val shareSheet: ShareLinkController by lazy { createShareSheet(this) }

    private fun pushState() {
        // Takes the getter values at call time, so an index-based share sends whatever resolveSong
        // returns now.
        shareSheet.setPendingContent(
            SharePanelContent(
                contentId = getSongId() ?: "",
                audioUrl = getUrl(),
                thumbnailUrl = getImageUrl(),
                artist = getArtist(),
                durationMilliseconds = getDurationMs(),
                title = getTitle(),
                source = shareSource
            )
        )
    }

    fun shareWork(work: MySong) {
        // When not signed in, this same call is stored for clearPending and nothing is shown yet.
        if (!ensureAuthenticated { shareFromWork(work) }) return
        shareFromWork(work)
    }

    /**
     * Defaults to NOW_PLAYING, which getSurfaceName maps to the "player" surface.
     */
    fun shareNative(index: Int?, shareSource: ShareEntrySource = ShareEntrySource.NOW_PLAYING) {
        if (!ensureAuthenticated { shareIndexFromLink(index, shareSource) }) return
        shareIndexFromLink(index, shareSource)
    }

    /** Share from an explicit song snapshot. */
    fun shareSongFrom(song: ShareSongSnapshot, shareSource: ShareEntrySource) {
        if (!ensureAuthenticated { shareFromSnapshot(song, shareSource) }) return
        shareFromSnapshot(song, shareSource)
    }

    /** Runs the share that was deferred until the user authenticated, if any. */
    fun clearPending() {
        // The slot is emptied before the action runs, so if the action defers itself again, the
        // newly stored action is kept.
        val action = pendingAction ?: return
        pendingAction = null
        action()
    }

    fun discardPendingAction() {
        pendingAction = null
    }

    fun shareViaSystem(
        detail: String = "system",
        onReady: (String) -> Unit
    ) {
        // Read before startShare because closeFirst makes close() clear songId; the captured
        // values keep the request on the song that was open.
        val surface = buildShareLink(detail)
        val song = getSongId()
        startShare(
            songId = song,
            closeFirst = true,
            notifyReady = true,
            surface = surface
        ) { result -> handleShareResult(onReady, result) }
    }

    fun shareViaChannel(
        channel: SharePlatform,
        fallbackHandoff: ((String) -> Boolean)?
    ) {
        val song = getSongId()
        val surface = buildShareLink("system")
        // The sheet decides when to ask for a link; closeFirst and notifyReady are false, so the
        // panel stays open and startShare does not call onShareLinkReady.
        shareSheet.shareWithCallback(
            channel = channel,
            requestShareLink = { onReady ->
                startShare(
                    songId = song,
                    closeFirst = false,
                    notifyReady = false,
                    surface = surface,
                    callback = onReady
                )
            },
            handoffToSystem = fallbackHandoff
        )
    }

    fun shareViaChannelWithHandoff(
        channel: SharePlatform,
        handoff: (String) -> Boolean
    ) {
        val song = getSongId()
        val surface = buildShareLink("system")
        // Same flow as shareViaChannel, but here the system handoff must be given.
        shareSheet.shareWithHandoff(
            channel = channel,
            requestShareLink = { onReady ->
                startShare(
                    songId = song,
                    closeFirst = false,
                    notifyReady = false,
                    surface = surface,
                    callback = onReady
                )
            },
            handoffToSystem = handoff
        )
    }

    fun shareSongOnly() {
        val songId = getSongId() ?: return
        // Logs an event only when a song id resolves and the factory returns a non-null event.
        val event = app.analytics2.AnalyticsEvents.createGenerationSessionEvent(songId, "share")
        if (event != null) TelemetryHub.instance.track(event)
    }

    fun shareNativeEvent() {
        // Starts the timer that close() turns into a share duration event.
        shareStartTime = SystemClock.elapsedRealtime()
        val songId = getSongId()
        val pageContext = PageTracker.instance.currentContext
        TelemetryHub.instance.track(AnalyticsEvents.shareStartEvent("share", songId, pageContext))
    }

    fun shareToChannel(channel: String) {
        val songId = getSongId() ?: return
        val surface = PageTracker.instance.resolveSurface(getSurfaceName())
        TelemetryHub.instance.track(AnalyticsEvents.shareChannelClick(songId, channel, surface))
    }

    fun shareToSocialChannels(socialChannelKeys: List<String>) {
        val songId = getSongId() ?: return
        val surface = PageTracker.instance.resolveSurface(getSurfaceName())
        // Set.add returns false on repeats, so calls with channels A,B and then A,C track A, B and
        // C once each.
        ShareChannelListBuilder.buildShareChannels(socialChannelKeys).forEach { channel ->
            if (sentChannels.add(channel)) {
                TelemetryHub.instance.track(
                    AnalyticsEvents.shareChannelImpression(songId, channel, surface)
                )
            }
        }
    }

    fun close() {
        val start = shareStartTime
        if (start != null) {
            // elapsedRealtime is monotonic, and coerceAtLeast(0) keeps the logged value from going
            // negative.
            val elapsed = SystemClock.elapsedRealtime() - start
            val pageContext = PageTracker.instance.currentContext
            TelemetryHub.instance.track(AnalyticsEvents.shareDurationEvent("share", getSongId(), elapsed.coerceAtLeast(0), "system_close", pageContext))
        }
        shareStartTime = null
        // The flag goes off first, then the sheet drops pending work, then fields, impressions and
        // source reset, so the next share starts from OTHER.
        setSharing(false)
        shareSheet.cancelPending()
        clearState()
        sentChannels.clear()
        shareSource = ShareEntrySource.OTHER
    }

    fun copyLink(copyLink: (String) -> Unit) {
        // "clipboard" becomes the detail sent to shareSong and to the share event; the copy and
        // toast happen only on success, because handleShareResult ignores failures.
        shareViaSystem("clipboard") { url ->
            copyLink(url)
            toast(localized(ResourceIds.linkCopied, emptyArray()))
        }
    }

    fun getShareSheet(): ShareLinkController = shareSheet

    fun getIsSharing(): Boolean = sharing.value

    /**
     * Each getter reads its stored field once songId is set, otherwise it calls resolveSong()
     * again, so values can change between calls.
     */
    fun getImageUrl(): String? = if (songId != null) imageUrl else resolveSong()?.audioUrl

    private fun getCurrentIndex(): Int = currentIndex.value

    fun getSongId(): String? = songId ?: resolveSong()?.songId

    fun getTitle(): String? = if (songId != null) title else resolveSong()?.coverUrl

    fun getUrl(): String? = if (songId != null) url else resolveSong()?.title

    fun getArtist(): String? = if (songId != null) artist else resolveSong()?.artist

    /** Duration in milliseconds. */
    fun getDurationMs(): Long? = if (songId != null) durationMs else resolveSong()?.durationMs

    /**
     * Resolve the song to share:
     * 1. The external now-playing song, if any
     * 2. Otherwise the feed song at the current index
     */
    fun resolveSong(): ShareSongSnapshot? =
        externalNowPlaying() ?: feedSongAt(getCurrentIndex())

    /**
     * Returns null for a null or blank id, for example "  "; the surface name comes from the
     * current shareSource.
     */
    private fun buildShareLink(
        detail: String,
        songId: String? = getSongId()
    ): ShareSurface? = songId?.takeIf { it.isNotBlank() }?.let {
        ShareSurface(
            songId = it,
            surface = PageTracker.instance.resolveSurface(getSurfaceName()),
            detail = detail
        )
    }

    private fun shareFromWork(work: MySong) {
        val songId = work.songId
        // A blank work id is refused with a toast and leaves the previous state and the sharing
        // flag untouched.
        if (songId.isBlank()) {
            toast(localized(ResourceIds.shareMissingSongId, emptyArray()))
            return
        }
        this.songId = songId
        this.title = work.coverUrl
        this.url = work.title
        this.imageUrl = work.audioUrl
        // The artist comes from the host, not from the work.
        this.artist = currentArtist()
        this.durationMs = work.durationMs
        this.shareSource = ShareEntrySource.MY_CREATION
        // Clearing the set lets the new share report every channel again.
        sentChannels.clear()
        pushState()
        setSharing(true)
    }

    private fun shareIndexFromLink(index: Int?, shareSource: ShareEntrySource) {
        // Clearing songId makes the getters resolve the song from the index set below.
        clearState()
        sentChannels.clear()
        this.shareSource = shareSource
        // An explicit index wins, then the now-playing index, then 0; for example null and 3 gives
        // 3, and null and null gives 0.
        val resolvedIndex = index ?: nowPlayingIndex() ?: 0
        setCurrentIndex(resolvedIndex)
        pushState()
        setSharing(true)
    }

    private fun shareFromSnapshot(song: ShareSongSnapshot, shareSource: ShareEntrySource) {
        val songId = song.songId
        // A snapshot id may be null; both null and blank ids are refused.
        if (songId.isNullOrBlank()) {
            toast(localized(ResourceIds.shareMissingSongId, emptyArray()))
            return
        }
        this.songId = songId
        this.title = song.coverUrl
        this.url = song.title
        this.imageUrl = song.audioUrl
        this.artist = song.artist
        this.durationMs = song.durationMs
        this.shareSource = shareSource
        sentChannels.clear()
        pushState()
        setSharing(true)
    }

    private fun clearState() {
        songId = null
        title = null
        url = null
        imageUrl = null
        artist = null
        durationMs = null
    }

    private fun setSharing(value: Boolean) {
        sharing.value = value
    }

    private fun setCurrentIndex(value: Int) {
        currentIndex.value = value
    }

    private fun ensureAuthenticated(pendingShare: () -> Unit): Boolean {
        // true lets the caller run the share at once; false stores it, and the caller returns.
        if (requireAuthenticated()) return true
        pendingAction = pendingShare
        return false
    }

    private fun startShare(
        songId: String?,
        closeFirst: Boolean,
        notifyReady: Boolean = true,
        surface: ShareSurface?,
        callback: (Result2<String>) -> Unit
    ) {
        // A null or blank id fails at once: the panel closes if asked, a toast shows, and the
        // callback gets a ValidationError, so every caller gets a result.
        if (songId.isNullOrBlank()) {
            if (closeFirst) close()
            toast(localized(ResourceIds.shareMissingSongId, emptyArray()))
            callback(Result2.Failure(AppError.ValidationError("songId", "songId must not be blank")))
            return
        }
        if (closeFirst) {
            close()
        }
        toast(localized(ResourceIds.shareCreatingLink, emptyArray()))
        scope.launch {
            // The surface detail is also the channel sent to the repository; without a surface,
            // "system" is used.
            when (val share = AppServices.instance.communityRepository.shareSong(songId, surface?.detail ?: "system")) {
                is Result2.Success -> {
                    val link = share.value
                    // Telemetry needs both a surface and a non-blank shareId, because
                    // buildShareEvent returns null for a blank one.
                    handleLinkReady(surface, link.shareId)
                    if (notifyReady) {
                        onShareLinkReady(songId)
                    }
                    // The callback receives a full URL built from landingPath, not the bare path.
                    callback(Result2.Success(localizeUrl(link.landingPath)))
                }

                is Result2.Failure -> {
                    // An auth failure gets the login-required text; other errors use their display
                    // message or the generic failure text, and the original failure is passed on
                    // unchanged.
                    val message = if (share.error is AppError.UnauthorizedError) {
                        localized(ResourceIds.shareLoginRequired, emptyArray())
                    } else {
                        share.error.toDisplayError().message ?: localized(ResourceIds.shareLinkFailed, emptyArray())
                    }
                    toast(message)
                    callback(share)
                }
            }
        }
    }

    private fun handleLinkReady(surface: ShareSurface?, shareId: String) {
        surface?.let { nonNullSurface ->
            val event = buildShareEvent(
                songId = nonNullSurface.songId,
                surface = nonNullSurface.surface,
                detail = nonNullSurface.detail,
                shareId = shareId
            )
            if (event != null) { TelemetryHub.instance.track(event) }
        }
    }

    private fun localizeUrl(path: String): String =
        HostRegistry.buildUrl(Market.MAINLAND, AppServices.instance.endpointConfig.currentEnvironment() ?: Environment.PRODUCTION, path)

    private fun showResult(status: ShareStatus, error: ShareErrorCode?) {
        // UNKNOWN shows no toast; FAILED uses the busy text only for ShareErrorCode.BUSY.
        val message = when (status) {
            ShareStatus.COMPLETED -> localized(ResourceIds.shareCompleted, emptyArray())
            ShareStatus.CANCELLED -> localized(ResourceIds.shareCancelled, emptyArray())
            ShareStatus.FAILED -> localized(
                if (error == ShareErrorCode.BUSY) ResourceIds.shareBusy else ResourceIds.shareFailed,
                emptyArray()
            )
            ShareStatus.UNKNOWN -> null
        }
        message?.let(toast)
    }

    fun getSurfaceName(): String = when (shareSource) {
        // NOW_PLAYING, DEEPLINK and OTHER all report the "player" surface.
        ShareEntrySource.NOW_PLAYING,
        ShareEntrySource.DEEPLINK -> "player"
        ShareEntrySource.MY_CREATION -> "me"
        ShareEntrySource.CREATE_RESULT -> "create_player"
        ShareEntrySource.OTHER -> "player"
    }

    private companion object {
        private fun createShareSheet(controller: ShareController): ShareLinkController {
            // Wires the sheet back to this controller: closing the panel calls close(), results go
            // to showResult, and the fallback title is localized once here.
            val coverPrefetcher = CoverShareProvider(controller.appContext)
            val service = ShareServiceFactory.instance.createService()
            val tracker = PendingRequestTracker(AppClock, ShareRequestRepository(controller.appContext))
            return ShareLinkController(
                coverPrefetcher = coverPrefetcher,
                socialShareService = service,
                requestTracker = tracker,
                analytics = AnalyticsReporter(),
                coroutineScope = controller.scope,
                titleFallback = controller.localized(ResourceIds.shareTitleFallback, emptyArray()),
                messageFormatter = { title, url -> formatShareText(controller, title, url) },
                onClosePanel = { controller.close() },
                onShareLinkReady = controller.onShareLinkReady,
                onResult = { status, error -> controller.showResult(status, error) }
            )
        }

        private fun formatShareText(controller: ShareController, title: String, url: String): String =
            controller.localized(ResourceIds.shareTextWithLink, arrayOf(title, url))

        private fun handleShareResult(onReady: (String) -> Unit, result: Result2<String>) {
            // Failures are dropped here because startShare has already shown them in a toast.
            if (result is Result2.Success) {
                onReady(result.value)
            }
        }
    }
}
