/*
 * Connects the recommendation repository's state and action flows, and the player's queue state,
 * to the on-screen home feed. `observe` starts three collectors. The first maps each state into
 * feed rows, a load state and the selected id. The second routes settle events either straight to
 * the settler or through `highlightStart`. The third syncs the active item back when the player
 * moves. `pendingSelection` is shared by all three: tokens are issued on selection, confirmed when
 * the player reports the track from "home-feed", and cleared on refresh or reload. `sessionToken`
 * ties prefetch updates to the current load.
 */
package app.home2

import android.content.Context
import app.AppServices
import app.log.AppLogger
import app.playback.ActivePlaybackSource
import app.playback.QueueState
import app.playback2.PlayerActions
import feed.FeedCommand
import feed.FeedEvent
import feed.HomeRecommendation as HomeRecommendationRepository
import feed.HomeRecommendationState
import feed.LoadState
import feed.SongDetail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.resources.ResourceIds

class HomeRecommendation(
    context: Context,
    private val scope: CoroutineScope,
    val state: PlayerUiState,
    private val feed: HomeController,
    private val playback: QueueState,
    private val localized: (Int, String) -> String,
    private val seedInteractions: (List<SongDetail>) -> Unit,
    private val onInitialResolved: () -> Unit,
    private val navigateToFeed: () -> Unit,
    private val isFeedVisible: () -> Boolean,
    private val highlightStart: RecommendationStarter
) {
    /**
     * Each job holds one collector from `observe`, and `observe` cancels the old job before
     * launching, so calling it again does not stack collectors.
     */
    private var stateJob: Job? = null
    private var playbackJob: Job? = null
    private var feedJob: Job? = null
    /**
     * Id of the last Settled event that passed every check, used to spot a repeated settle on the
     * same item.
     */
    private var lastSelectedId: String? = null
    /**
     * Set by `deferSettle`; a matching Settled event is routed through `highlightStart` even when
     * it repeats the playing track, and the field is then cleared.
     */
    private var pendingContentId: String? = null
    private val eventDispatcher = RecommendationSettler(repository)
    private val pendingSelection = PendingContentTracker()
    private val prefetchController = QueuePrefetcher(
        AppServices.instance.contentPrefetcher::prefetch,
        CoverImageLoader(context.applicationContext)
    )
    /**
     * Token returned by `clearAll`, passed on every `updateQueue` call and replaced by `refresh`
     * and `reload`.
     */
    private var sessionToken = prefetchController.clearAll()

    private val controller: HomeRecommendationRepository
        get() = AppServices.instance.recommendationRepository

    private val repository: PlayerActions
        get() = AppServices.instance.playbackController

    private fun applyState(feedState: HomeRecommendationState) {
        // Captured before the state is updated: true when a refresh has just finished.
        val refreshFinished = state.isActive && !feedState.isRefreshing
        if (refreshFinished) {
            // Clearing pending state once a refresh ends lets the check below issue a fresh token
            // for the active item.
            pendingSelection.clearPending()
        }

        // `isActive` mirrors `isRefreshing`, and `refresh()` returns early while it is true.
        state.setActive(feedState.isRefreshing)
        val items = feedState.items.mapIndexed { index, item ->
            TrackMapper2.fromRemote(item, index, localized(ResourceIds.feed_item_title, item.title))
        }
        // List equality compares element by element, so rows are replaced and `seedInteractions`
        // runs only when the mapped content actually changed.
        if (feed.feedSongs != items) {
            feed.feedSongs.clear()
            feed.feedSongs.addAll(items)
            seedInteractions(feedState.items)
        }

        val currentIds = feedState.items.asSequence().map { it.contentId }.toHashSet()
        // Drops pending entries whose ids are no longer in the feed.
        pendingSelection.prune(currentIds)
        val moreState = when (feedState.phase) {
            LoadState.LOADING -> dialog.LoadState.Loading
            LoadState.CONTENT -> dialog.LoadState.Content
            LoadState.EMPTY -> dialog.LoadState.Empty
            LoadState.NETWORK_ERROR -> dialog.LoadState.NetworkError
            LoadState.ERROR -> dialog.LoadState.Error
        }
        feed.moreState = moreState
        // A null `activeContentId` clears the selection via the elvis branch.
        feedState.activeContentId?.let { activeId ->
            val playerState = repository.queueState.value
            // After a refresh ends with content that contains the active id, a token is issued
            // unless the player already plays that id from "home-feed". For example, with active
            // "a" in the items and the player on "b", a token is issued for "a".
            if (
                refreshFinished &&
                feedState.phase == LoadState.CONTENT &&
                feedState.items.any { it.contentId == activeId } &&
                (playerState.currentTrack?.trackId != activeId || playerState.queueSourceKey != "home-feed")
            ) {
                pendingSelection.issueToken(activeId)
            }
            // The selection moves only when the id is present and `tryReserve` accepts it.
            if (feedState.items.any { it.contentId == activeId } && pendingSelection.tryReserve(activeId)) {
                state.setSelectedId(activeId)
            }
        } ?: state.setSelectedId(null)
        // After feed.isFeedLoaded = true, this block doesn't run again unless feed clears that
        // flag, so onInitialResolved isn't repeated on later emissions.
        if (feedState.isLoaded && !feed.isFeedLoaded) {
            feed.isFeedLoaded = true
            onInitialResolved()
        }
        // Prefetching runs only for settled content, never mid-refresh.
        if (feedState.phase == LoadState.CONTENT && !feedState.isRefreshing) {
            prefetchController.updateQueue(
                sessionToken = sessionToken,
                activeContentId = feedState.activeContentId,
                items = feedState.items
            )
        }
    }

    fun observe() {
        stateJob?.cancel()
        stateJob = scope.launch {
            controller.stateFlow.collect(::applyState)
        }

        playbackJob?.cancel()
        playbackJob = scope.launch {
            // Non-Settled events go to the settler together with the current item list.
            controller.actionsFlow.collect { action ->
                if (action !is FeedEvent.Settled) {
                    eventDispatcher.consume(action, controller.stateFlow.value.items)
                    return@collect
                }
                // While the feed is hidden, any pending highlight start is cancelled and the event
                // is dropped.
                if (!isFeedVisible()) {
                    highlightStart.cancelPending()
                    return@collect
                }
                // Events for ids absent from the current items are ignored.
                if (controller.stateFlow.value.items.none { it.contentId == action.contentId }) {
                    return@collect
                }
                if (!pendingSelection.tryReserve(action.contentId)) {
                    return@collect
                }
                state.setSelectedId(action.contentId)
                highlightStart.cancelPending()
                val sameAsPrevious = lastSelectedId == action.contentId
                val deferredSelection = pendingContentId == action.contentId
                if (deferredSelection) {
                    pendingContentId = null
                }
                lastSelectedId = action.contentId
                val playerState = repository.queueState.value
                if (
                    playerState.currentTrack?.trackId != action.contentId ||
                    playerState.queueSourceKey != "home-feed"
                ) {
                    // Skipped when the player is already on this id from "home-feed", so no token
                    // waits for a confirmation that would not arrive through a track change.
                    pendingSelection.issueToken(action.contentId)
                }
                // Re-settling the track already playing from the home feed goes straight to the
                // settler; any other case resolves through highlightStart, which supplies the
                // start position.
                if (!deferredSelection && sameAsPrevious &&
                    playerState.currentTrack?.trackId == action.contentId &&
                    playerState.queueSourceKey == "home-feed"
                ) {
                    eventDispatcher.consume(action, controller.stateFlow.value.items)
                } else {
                    highlightStart.launchResolve(action.contentId) { positionMs ->
                        eventDispatcher.consume(
                            effect = action,
                            currentItems = controller.stateFlow.value.items,
                            positionMs = positionMs
                        )
                    }
                    // The playback listener is switched only when the item has a non-blank
                    // `audioUrl`.
                    if (controller.stateFlow.value.items.any {
                            it.contentId == action.contentId && !it.audioUrl.isNullOrBlank()
                        }
                    ) {
                        playback.listener = ActivePlaybackSource("HOME_FEED")
                    }
                }
            }
        }

        feedJob?.cancel()
        feedJob = scope.launch {
            repository.queueState.collect { playerState ->
                val contentId = playerState.currentTrack?.trackId
                    ?.takeIf { playerState.queueSourceKey == "home-feed" }
                // True when there is no home-feed track or when `confirm` accepts it; `syncActive`
                // then calls `skipContent` only for that same id.
                val consumedPendingSelection = contentId == null || pendingSelection.confirm(contentId)
                eventDispatcher.syncActive(
                    playerState = playerState,
                    sync = controller::skipContent,
                    shouldSynchronize = { activeId -> consumedPendingSelection && activeId == contentId }
                )
            }
        }
    }

    fun clearHighlights() {
        highlightStart.cancelPending()
    }

    /**
     * Clears deferred state and the pending highlight before cancelling the collectors and
     * releasing the prefetcher.
     */
    fun release() {
        pendingContentId = null
        highlightStart.cancelPending()
        stateJob?.cancel()
        playbackJob?.cancel()
        feedJob?.cancel()
        prefetchController.release()
    }

    fun selectWhenPlaying(contentId: String) {
        // Settling is ignored unless playback is running.
        if (!playback.isPlaying) {
            return
        }
        settle(contentId)
    }

    /**
     * The default reuses the stored `feed.errorMessage`; the value is stored again so `reload`
     * passes the same tag.
     */
    fun load(errorTag: String? = feed.errorMessage) {
        AppLogger.d(TAG, "entry=load tag=${errorTag.orEmpty()}")
        feed.errorMessage = errorTag
        controller.load(errorTag)
        feed.load()
    }

    fun refresh() {
        if (state.isActive) {
            return
        }
        // A new session token keeps prefetch updates from being tied to the previous load.
        sessionToken = prefetchController.clearAll()
        pendingSelection.clearPending()
        controller.refresh()
    }

    fun loadContent(contentId: String) {
        // Blank ids are ignored; otherwise the id is sent to the repository as an `ItemRemoved`
        // mutation.
        if (contentId.isBlank()) {
            return
        }
        controller.applyMutation(FeedCommand.ItemRemoved(contentId))
    }

    fun reload() {
        // Shows loading immediately, before the repository emits its own phase.
        feed.moreState = dialog.LoadState.Loading
        sessionToken = prefetchController.clearAll()
        pendingSelection.clearPending()
        controller.load(feed.errorMessage)
    }

    /**
     * Returns false with no changes when the id is not among the feed rows. Otherwise it logs,
     * issues a token, selects the id and asks the repository to settle it. In the log,
     * `targetIndex` is -1 when the snapshot lacks the id, and absent values print as "none".
     */
    fun settle(contentId: String): Boolean {
        if (feed.feedSongs.none { it.songId == contentId }) {
            return false
        }
        val snapshot = controller.stateFlow.value
        val targetIndex = snapshot.items.indexOfFirst { it.contentId == contentId }
        val uiCurrent = state.selectedId ?: "none"
        val playerCurrent = repository.queueState.value.currentTrack?.trackId ?: "none"
        AppLogger.d(
            TAG,
            "entry=settle requested=$contentId activeBefore=$uiCurrent player=$playerCurrent " +
                "targetIndex=$targetIndex itemCount=${snapshot.items.size} hasMore=${snapshot.hasMore}"
        )
        pendingSelection.issueToken(contentId)
        state.setSelectedId(contentId)
        controller.settle(contentId)
        return true
    }

    fun deferSettle(contentId: String) {
        if (feed.feedSongs.isEmpty() || feed.feedSongs.none { it.songId == contentId }) {
            return
        }
        // Set before `settle`, so a Settled event later arriving for this id is treated as
        // deferred.
        pendingContentId = contentId
        settle(contentId)
    }

    private companion object {
        private const val TAG = "HomeRecommendation"
    }
}
