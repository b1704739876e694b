/*
 * Carries a share from the panel through to a reported result. Content is staged with a cover
 * prefetch, and a share call consumes it and fetches a link asynchronously. The link is then given
 * either to the platform SDK or to the system. Each attempt is keyed by request id and channel and
 * tracked by requestTracker for persistence and timeouts. Its analytics context waits in
 * pendingLinks. Link results, SDK callbacks, eviction, restore at construction and timeout expiry
 * all end in finishRequest, which reports analytics and calls onResult.
 */
package app.share2

import app.share.api.PendingRequestTracker
import app.share.api.ShareEntrySource
import app.share.api.ShareErrorCode
import app.share.api.SharePlatform
import app.share.api.ShareResultListener
import app.share.api.ShareService
import app.share.api.ShareStatus
import app.share.api.SocialShareRequest
import app.share.result.Result2
import clock.SystemClock
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The default scope runs timeout coroutines on the main dispatcher under a SupervisorJob, so one
 * failing coroutine does not cancel the others.
 */
internal class ShareLinkController(
    private val coverPrefetcher: ShareCoverProvider,
    private val socialShareService: ShareService = UnavailableShareService,
    private val requestTracker: PendingRequestTracker = PendingRequestTracker(SystemClock, InMemoryRequestHolder()),
    private val analytics: app.share2.AnalyticsReporter = app.share2.AnalyticsReporter(),
    private val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
    private val requestIdFactory: () -> String = ::newRequestId,
    private val titleFallback: String = "",
    private val messageFormatter: (String, String) -> String = { title, url ->
        "$title $url"
    },
    private val onClosePanel: () -> Unit = {},
    private val onShareLinkReady: (String) -> Unit = {},
    private val onResult: (ShareStatus, ShareErrorCode?) -> Unit = { _, _ -> },
) {
    // Staged by setPendingContent and consumed once by takePendingContent.
    private var pendingContent: app.share2.SharePanelContent? = null
    // Kept only so the cover load can be cancelled when content is replaced or dropped.
    private var pendingJob: CoverHandle? = null
    // Added in registerRequest and removed in finishRequest. Requests reported without an entry
    // use a fallback context.
    private val pendingLinks = mutableMapOf<RequestKey, ShareAnalyticsContext>()

    // Must stay below the field declarations. finishRequest reads pendingLinks, and Kotlin runs
    // initializers in declaration order, so moving this block up would hit an uninitialized map.
    init {
        // pendingLinks is still empty here, so restored requests report with source OTHER. A
        // stored TIMEOUT error is tagged as the timeout stage and anything else as the link stage.
        requestTracker.restore().forEach { pending ->
            finishRequest(
                key = RequestKey(pending.requestId, pending.channel),
                status = pending.result,
                error = pending.errorCode,
                timeoutReason = if (pending.errorCode == ShareErrorCode.TIMEOUT) {
                    "timeout"
                } else {
                    "link"
                },
            )
        }
        if (SharePlatform.entries.any(requestTracker::hasPending)) {
            startTimeoutPolling()
        }
    }

    fun isChannelAvailable(channel: SharePlatform): Boolean {
        return socialShareService.isSupported(channel)
    }

    fun setPendingContent(content: app.share2.SharePanelContent) {
        pendingJob?.cancel()
        pendingContent = content
        pendingJob = coverPrefetcher.loadShareCover(
            contentId = content.contentId,
            url = content.thumbnailUrl,
        )
    }

    fun cancelPending() {
        pendingContent = null
        pendingJob?.cancel()
        pendingJob = null
    }

    fun shareWithCallback(
        channel: SharePlatform,
        requestShareLink: ShareLinkSource,
        handoffToSystem: ((String) -> Boolean)?,
    ) {
        // Returns silently when nothing is staged, for example on a second tap after the first
        // consumed the content.
        val content = takePendingContent() ?: return
        val requestId = requestIdFactory()
        val key = RequestKey(requestId, channel)
        val contextInfo = ShareAnalyticsContext(
            contentId = content.contentId,
            source = content.source,
            onShareCompleted = content.onShareCompleted,
        )
        // The click is reported before any link exists, so it is counted even if the link later
        // fails.
        onClosePanel()
        analytics.reportShareClick(
            channel = channel.toKey(),
            source = content.source.toKey(),
            requestId = requestId,
            contentId = content.contentId,
        )
        // Registered before requesting the link so the pending check in onShareLinkResult finds
        // it. Registering afterwards would drop a result delivered synchronously.
        registerRequest(key, contextInfo)
        requestShareLink.requestLink { result ->
            onShareLinkResult(key, content, handoffToSystem, result)
        }
    }

    fun shareWithHandoff(
        channel: SharePlatform,
        requestShareLink: ShareLinkSource,
        handoffToSystem: (String) -> Boolean,
    ) {
        // Same flow as shareWithCallback, but the context has no completion callback. The link
        // always goes to the system instead of the SDK.
        val content = takePendingContent() ?: return
        val requestId = requestIdFactory()
        val key = RequestKey(requestId, channel)
        val contextInfo = ShareAnalyticsContext(
            contentId = content.contentId,
            source = content.source,
            onShareCompleted = null,
        )
        onClosePanel()
        analytics.reportShareClick(
            channel = channel.toKey(),
            source = content.source.toKey(),
            requestId = requestId,
            contentId = content.contentId,
        )
        registerRequest(key, contextInfo)
        requestShareLink.requestLink { result ->
            onHandoffLinkResult(key, content, handoffToSystem, result)
        }
    }

    private fun onShareLinkResult(
        key: RequestKey,
        content: app.share2.SharePanelContent,
        handoffToSystem: ((String) -> Boolean)?,
        result: Result2<String>,
    ) {
        // Timeout or eviction may have ended the request while the link loaded, so late results
        // are ignored.
        if (!requestTracker.isPending(key.requestId, key.channel)) return
        when (result) {
            is Result2.Success -> {
                onShareLinkReady(content.contentId)
                val url = result.value
                launchSdkShare(key, content, url, handoffToSystem)
            }
            is Result2.Failure -> {
                updateRequestStatus(
                    key = key,
                    status = ShareStatus.FAILED,
                    error = ShareErrorCode.LINK_FAILED,
                    timeoutReason = "link",
                )
            }
        }
    }

    private fun onHandoffLinkResult(
        key: RequestKey,
        content: app.share2.SharePanelContent,
        handoffToSystem: (String) -> Boolean,
        result: Result2<String>,
    ) {
        if (!requestTracker.isPending(key.requestId, key.channel)) return
        when (result) {
            is Result2.Success -> {
                onShareLinkReady(content.contentId)
                // The system handoff reports no outcome. A launch is therefore recorded as UNKNOWN
                // with no error, and a refusal as FAILED with SDK_LAUNCH_FAILED.
                val launched = handoffToSystem(result.value)
                updateRequestStatus(
                    key = key,
                    status = if (launched) ShareStatus.UNKNOWN else ShareStatus.FAILED,
                    error = if (launched) null else ShareErrorCode.SDK_LAUNCH_FAILED,
                    timeoutReason = "system_handoff",
                )
            }
            is Result2.Failure -> {
                updateRequestStatus(
                    key = key,
                    status = ShareStatus.FAILED,
                    error = ShareErrorCode.LINK_FAILED,
                    timeoutReason = "link",
                )
            }
        }
    }

    // The handle is dropped without cancelling, so the cover load keeps running and cancelPending
    // can no longer stop it.
    fun takePendingContent(): app.share2.SharePanelContent? {
        val content = pendingContent
        pendingContent = null
        pendingJob = null
        return content
    }

    private fun launchSdkShare(
        key: RequestKey,
        content: app.share2.SharePanelContent,
        url: String,
        handoffToSystem: ((String) -> Boolean)?,
    ) {
        if (!requestTracker.isPending(key.requestId, key.channel)) return
        // " Hit " becomes "Hit", while null or "  " uses titleFallback. With the default
        // formatter, title "Hit" and url U give the text "Hit U".
        val title = content.title?.trim()?.takeIf(String::isNotEmpty) ?: titleFallback
        val request = SocialShareRequest(
            requestId = key.requestId,
            channel = key.channel,
            contentId = content.contentId,
            title = title,
            text = messageFormatter(title, url),
            landingUrl = url,
            thumbnailUrl = content.thumbnailUrl,
            source = content.source,
            audioUrl = content.audioUrl,
            artist = content.artist,
            durationMilliseconds = content.durationMilliseconds,
        )
        // The listener rebuilds the key from its own arguments, so a callback completes whichever
        // request it names. Callbacks for requests that have already finished are dropped by
        // updateRequestStatus.
        val createResult = socialShareService.createTask(
            request,
            ShareResultListener { requestId, channel, status, error ->
                updateRequestStatus(
                    key = RequestKey(requestId, channel),
                    status = status,
                    error = error,
                    timeoutReason = "callback",
                )
            },
        )
        when (createResult) {
            is Result2.Success -> {
                // The check is scheduled only if the tracker accepts the launch mark.
                if (requestTracker.markLaunched(key.requestId, key.channel)) {
                    scheduleTimeoutCheck()
                }
            }
            is Result2.Failure -> {
                val launchError = createResult.error.toLaunchError()
                // A null handoff counts as no fallback. A handoff that launches yields UNKNOWN
                // without error. Otherwise the mapped SDK error is kept, and its stage is sdk_init
                // for SDK_INIT_FAILED and sdk_launch for anything else.
                val fallbackUsed = handoffToSystem?.invoke(url) == true
                updateRequestStatus(
                    key = key,
                    status = if (fallbackUsed) ShareStatus.UNKNOWN else ShareStatus.FAILED,
                    error = if (fallbackUsed) null else launchError,
                    timeoutReason = when {
                        fallbackUsed -> "system_fallback"
                        launchError == ShareErrorCode.SDK_INIT_FAILED -> "sdk_init"
                        else -> "sdk_launch"
                    },
                )
            }
        }
    }

    private fun registerRequest(
        key: RequestKey,
        context: ShareAnalyticsContext,
    ) {
        // A displaced request is reported now, with its stored result and the superseded stage,
        // before the new context is stored.
        requestTracker.startRequest(key.requestId, key.channel)?.let { evicted ->
            finishRequest(
                key = RequestKey(evicted.requestId, evicted.channel),
                status = evicted.result,
                error = evicted.errorCode,
                timeoutReason = "superseded",
            )
        }
        pendingLinks[key] = context
    }

    private fun updateRequestStatus(
        key: RequestKey,
        status: ShareStatus,
        error: ShareErrorCode?,
        timeoutReason: String?,
    ) {
        // A null return means the request is no longer pending, which suppresses duplicate
        // reports. The tracker's returned result and error are reported, not the arguments.
        val completed = requestTracker.complete(
            requestId = key.requestId,
            channel = key.channel,
            result = status,
            errorCode = error,
        ) ?: return
        finishRequest(
            key = key,
            status = completed.result,
            error = completed.errorCode,
            timeoutReason = timeoutReason,
        )
    }

    private fun scheduleTimeoutCheck() {
        // One-shot: after 300 000 ms (five minutes) it expires every timed-out request in the
        // tracker, not only the one just launched.
        coroutineScope.launch {
            delay(300_000L)
            requestTracker.expireTimedOut().forEach { expired ->
                finishRequest(
                    key = RequestKey(expired.requestId, expired.channel),
                    status = expired.result,
                    error = expired.errorCode,
                    timeoutReason = "timeout",
                )
            }
        }
    }

    // Expires timed-out requests once a second while any channel still has a pending request.
    private fun startTimeoutPolling() {
        coroutineScope.launch {
            // The condition is checked before each delay, so the loop exits within one interval
            // after the last pending request ends. It starts only from init, so it never resumes.
            while (SharePlatform.entries.any(requestTracker::hasPending)) {
                delay(PENDING_TIMEOUT_POLL_MILLISECONDS)
                requestTracker.expireTimedOut().forEach { expired ->
                    finishRequest(
                        key = RequestKey(expired.requestId, expired.channel),
                        status = expired.result,
                        error = expired.errorCode,
                        timeoutReason = "timeout",
                    )
                }
            }
        }
    }

    private fun finishRequest(
        key: RequestKey,
        status: ShareStatus,
        error: ShareErrorCode?,
        timeoutReason: String?,
    ) {
        // Because the context is removed, a second report for the same key falls back to source
        // OTHER and has no completion callback.
        val shareContext = pendingLinks.remove(key) ?: ShareAnalyticsContext(
            contentId = "",
            source = ShareEntrySource.OTHER,
        )
        reportResult(key, shareContext, status, error, timeoutReason)
    }

    private fun reportResult(
        key: RequestKey,
        context: ShareAnalyticsContext,
        status: ShareStatus,
        error: ShareErrorCode?,
        timeoutReason: String?,
    ) {
        // A null stage is sent as an empty string, and the error as its enum name.
        analytics.reportShareResult(
            channel = key.channel.toKey(),
            source = context.source.toKey(),
            result = status.toKey(),
            requestId = key.requestId,
            contentId = context.contentId,
            stage = timeoutReason.orEmpty(),
            errorMessage = error?.name,
        )
        // The completion callback receives the lowercase channel key and fires only for COMPLETED,
        // while onResult fires for every outcome.
        if (status == ShareStatus.COMPLETED) {
            context.onShareCompleted?.invoke(key.channel.toKey())
        }
        onResult(status, error)
    }

    // A data class, so map lookups compare both fields. The same request id on two channels gives
    // two keys.
    private data class RequestKey(val requestId: String, val channel: SharePlatform)

    private data class ShareAnalyticsContext(
        val contentId: String,
        val source: ShareEntrySource,
        val onShareCompleted: ((String) -> Unit)? = null,
    )

    private companion object {
        private fun newRequestId(): String = UUID.randomUUID().toString()
        private const val PENDING_TIMEOUT_POLL_MILLISECONDS = 1_000L
    }
}
