/*
 * Keeps a paged recommendation feed in a StateFlow. It loads the first page for a tag, appends
 * pages as the active item nears the end, refreshes on pull-down, and drops items for which
 * contentFilter.isActiveUser is true for the author id, or the user id when that is null. Public
 * methods only log and launch work on a single-threaded scope, so the private mutable fields are
 * never touched in parallel. Fetches suspend, though, so results can come back stale. Each load or
 * refresh increments requestId, and older jobs compare their captured copy with it before writing
 * anything. One-shot FeedEvents go out through actionsFlow, and telemetry is sent for each
 * request, swipe and impression.
 */
package feed

import app.analytics2.AnalyticsEvents
import app.analytics2.TelemetryHub
import app.share.result.ActiveUserRegistry
import app.coroutines.CoroutineDispatchers
import app.coroutines.DefaultDispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import app.logging.BillingLoggers
import app.logging.Logger
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * By default pages are not reordered and each first page or unanchored refresh asks for 100 items.
 * shuffleEnabled decides whether a refresh continues from a stored cursor or starts again at the
 * first page.
 */
class HomeRecommendation(
    private val source: FeedSource,
    dispatchers: CoroutineDispatchers,
    private val logger: Logger = BillingLoggers.logger(),
    private val recommendationPageShuffler: (List<SongDetail>) -> List<SongDetail> = { it },
    private val contentFilter: ActiveUserRegistry = ActiveUserRegistry(),
    private val shuffleBatchSizeProvider: () -> Int = { 100 },
    private val shuffleEnabled: Boolean = true
) {
    // Adapts a FeedRepository: every fetched page is randomly reordered with shuffled(), and the
    // repository's own contentFilter is used for pruning.
    constructor(
        repository: FeedRepository,
        dispatchers: CoroutineDispatchers? = null,
        shuffleBatchSizeProvider: (() -> Int)? = null,
        shuffleEnabled: Boolean = true
    ) : this(
        source = object : FeedSource {
            override suspend fun fetchPage(cursor: String?, tag: String?, pageSize: Int): HomeFeedOutcome =
                repository.fetchRecommendations(cursor = cursor, pageSize = pageSize, tag = tag)
        },
        dispatchers = dispatchers ?: DefaultDispatchers,
        recommendationPageShuffler = { it.shuffled() },
        contentFilter = repository.contentFilter,
        shuffleBatchSizeProvider = shuffleBatchSizeProvider ?: { 100 },
        shuffleEnabled = shuffleEnabled
    )

    // SupervisorJob keeps one failed job from cancelling the rest of the scope; a single-threaded
    // view of the default dispatcher keeps the mutable feed fields from being touched concurrently.
    @OptIn(ExperimentalCoroutinesApi::class)
    private val scope = CoroutineScope(SupervisorJob() + dispatchers.default.limitedParallelism(1))
    private val state = MutableStateFlow(HomeRecommendationState())
    val stateFlow: StateFlow<HomeRecommendationState> = state.asStateFlow()
    // Events go out with tryEmit. Events sent while nobody collects are lost, and once a slow
    // collector has filled the 8 extra slots, tryEmit returns false and the event is dropped.
    private val actions = MutableSharedFlow<FeedEvent>(extraBufferCapacity = 8)
    val actionsFlow: SharedFlow<FeedEvent> = actions.asSharedFlow()
    private var loadJob: Job? = null
    private var paginateJob: Job? = null
    // Set while a pagination job is running so near-end triggers cannot start a second one.
    // loadTag and pullToRefresh clear it when they cancel the job.
    private var isPaginating = false
    // Generation counter: async results are applied only if the value captured at launch still
    // matches.
    private var requestId = 0L
    private var currentTag: String? = null
    // Cursor used by the last successful refresh, which an anchored refresh asks for again.
    private var anchorToken: String? = null
    // Cursor after the last first page or refresh, kept only when that page reported hasMore. An
    // unanchored refresh with shuffling fetches from here.
    private var nextToken: String? = null
    private var pageSize = 100
    // Ids of the last first page or refresh page. Paginated items are never added here.
    private var seenIds: Set<String> = emptySet()
    private var feedIdCounter = 0L
    private var currentFeedId: String? = null
    private val trackedImpressions = mutableSetOf<String>()
    private var impressionJob: Job? = null
    private var lastSettleMark: TimeMark? = null
    // Maps each item to the feed id of the page that delivered it, so impressions name the right
    // request.
    private val contentFeedIds = mutableMapOf<String, String>()

    // StateFlow delivers its current value first, so pruning also runs once on start, when the
    // empty item list makes it return early.
    init { scope.launch { contentFilter.userIdsState.collect { pruneFilteredItems() } } }

    private fun pruneFilteredItems() {
        val cur = state.value
        val items = cur.items.filterNot { contentFilter.isActiveUser(it.authorId ?: it.userId) }
        if (items.size == cur.items.size) return
        // With no active id, indexOfFirst gives -1, clamped to 0. Example: items [a,b,c] with b
        // active and b filtered out; the index is 1, so c becomes active.
        val deletedIndex = maxOf(cur.items.indexOfFirst { it.contentId == cur.activeContentId }, 0)
        // Keeps the active item if it survived, otherwise takes the item now at the removed one's
        // position, else the last item. This sets an active item even when none was set before.
        val active = cur.activeContentId?.takeIf { id -> items.any { it.contentId == id } }
            ?: (items.getOrNull(deletedIndex) ?: items.lastOrNull())?.contentId
        seenIds = seenIds.intersect(items.map { it.contentId }.toSet())
        state.value = cur.copy(items = items, activeContentId = active, phase = if (items.isEmpty()) LoadState.EMPTY else LoadState.CONTENT)
        if (active != null && active != cur.activeContentId) {
            val index = items.indexOfFirst { it.contentId == active }
            actions.tryEmit(FeedEvent.Settled(active, index, items.getOrNull(index + 1)?.contentId))
        }
        // If filtering emptied the list, fetch the next page instead of leaving an empty feed
        // while more is available.
        if (items.isEmpty() && cur.hasMore) loadMoreIfNeeded()
    }

    fun load(tag: String?) { logger.log("HomeRecommendation", "load tag=${tag.orEmpty()}"); scope.launch { loadTag(tag) } }

    fun refresh() { logger.log("HomeRecommendation", "refresh"); scope.launch { pullToRefresh(anchored = false) } }

    fun applyMutation(mutation: FeedCommand) { logger.log("HomeRecommendation", "applyMutation"); scope.launch { when (mutation) { is FeedCommand.ItemRemoved -> removeItem(mutation.id) } } }

    fun settle(contentId: String) { logger.log("HomeRecommendation", "settle contentId=$contentId"); scope.launch { selectItem(contentId) } }

    // Unlike the other entry points, this one is not logged.
    fun skipContent(contentId: String) { scope.launch { skipIfRemoved(contentId) } }

    private fun removeItem(contentId: String) {
        val cur = state.value
        val removed = cur.items.indexOfFirst { it.contentId == contentId }
        if (removed < 0) return
        val items = cur.items.filterNot { it.contentId == contentId }
        // Example: [a,b,c] with b active and b removed gives c. Removing an active c gives
        // getOrNull(2) = null, so b, the new last item, is taken.
        val active = if (cur.activeContentId == contentId) items.getOrNull(removed)?.contentId ?: items.lastOrNull()?.contentId else cur.activeContentId
        seenIds = seenIds - contentId
        state.update { it.copy(items = items, activeContentId = active, phase = if (items.isEmpty()) LoadState.EMPTY else LoadState.CONTENT) }
        // Settled goes out only when the removed item was the active one. Unlike pruning, removal
        // never triggers a page fetch.
        if (cur.activeContentId == contentId && active != null) {
            val index = items.indexOfFirst { it.contentId == active }
            actions.tryEmit(FeedEvent.Settled(active, index, items.getOrNull(index + 1)?.contentId))
        }
    }

    private fun selectItem(contentId: String) {
        val cur = state.value
        val index = cur.items.indexOfFirst { it.contentId == contentId }
        if (index < 0) return
        val prev = cur.activeContentId
        val prevIndex = cur.items.indexOfFirst { it.contentId == prev }
        // Milliseconds since the previous settle, or 0 for the first one.
        val elapsed = lastSettleMark?.elapsedNow()?.inWholeMilliseconds ?: 0L
        if (prev != null && prev != contentId && prevIndex >= 0)
            // Direction compares list positions. Example: going from index 2 to 3 after 4500 ms
            // reports "up", 4500 and 4 whole seconds.
            TelemetryHub.instance.track(AnalyticsEvents.feedItemSwipe(prev, contentId, if (index > prevIndex) "up" else "down", elapsed, elapsed / 1000, "user"))
        lastSettleMark = TimeSource.Monotonic.markNow()
        trackImpression(contentId, index)
        val next = cur.items.getOrNull(index + 1)?.contentId
        state.update { it.copy(activeContentId = contentId) }
        actions.tryEmit(FeedEvent.Settled(contentId, index, next))
        // Prefetches when the item is among the last three. Example: with 10 items, index 7
        // triggers, because 7 >= 10 - 3.
        if (index >= state.value.items.size - 3) loadMoreIfNeeded()
    }

    // Returns when the item is absent. Otherwise it moves the active id without swipe telemetry,
    // impression or Settled event, and still prefetches near the end.
    private fun skipIfRemoved(contentId: String) {
        if (state.value.items.none { it.contentId == contentId }) return
        state.update { it.copy(activeContentId = contentId) }
        val index = state.value.items.indexOfFirst { it.contentId == contentId }
        if (index >= state.value.items.size - 3) loadMoreIfNeeded()
    }

    private fun loadMoreIfNeeded() {
        val cur = state.value
        // Pagination needs a cursor and must not overlap a running page fetch or refresh.
        val cursor = cur.nextCursor ?: return
        if (isPaginating || cur.isRefreshing || !cur.hasMore) return
        isPaginating = true
        val rid = requestId
        val tag = currentTag
        state.update { it.copy(loadMorePhase = GenerationState.LOADING) }
        paginateJob = scope.launch {
            try {
                val (feedId, outcome) = fetchPageOf(cursor, tag, "paginate", nextFeedId(), pageSize)
                // Drops the result if a load or refresh started meanwhile, the tag changed, or the
                // state moved to another cursor.
                if (!scope.isActive || rid != requestId || tag != currentTag || state.value.nextCursor != cursor) return@launch
                currentFeedId = feedId
                if (outcome.status != ContentState.CONTENT && outcome.status != ContentState.EMPTY) {
                    // On failure nextCursor is kept, so the next near-end trigger retries the same
                    // page.
                    state.update { it.copy(loadMorePhase = if (outcome.status == ContentState.NETWORK_ERROR) GenerationState.NETWORK_ERROR else GenerationState.ERROR) }
                    return@launch
                }
                val beforeAppend = state.value
                val existing = beforeAppend.items.map { it.contentId }.toHashSet()
                // HashSet.add returns false for ids already present, which removes items already
                // in the list and repeats within the page.
                val newItems = outcome.page.songs.filter { existing.add(it.contentId) }
                newItems.forEach { contentFeedIds[it.contentId] = feedId }
                state.update { old ->
                    val active = old.activeContentId ?: newItems.firstOrNull()?.contentId
                    old.copy(
                        items = old.items + newItems,
                        activeContentId = active,
                        phase = if (newItems.isNotEmpty()) LoadState.CONTENT else old.phase,
                        nextCursor = outcome.page.nextCursor,
                        hasMore = outcome.page.hasMore && outcome.page.nextCursor != null,
                        loadMorePhase = endStatus(outcome.page)
                    )
                }
                if (newItems.isNotEmpty()) {
                    actions.tryEmit(FeedEvent.ItemsAppended(newItems))
                    // Only when no item was active before the append does the first new item get
                    // announced as settled.
                    if (beforeAppend.activeContentId == null) actions.tryEmit(FeedEvent.Settled(newItems.first().contentId, 0, newItems.getOrNull(1)?.contentId))
                }
            } finally { if (rid == requestId) { isPaginating = false; paginateJob = null } }
        }
    }

    private suspend fun fetchPageOf(cursor: String?, tag: String?, source: String, feedId: String, pageSize: Int): Pair<String, HomeFeedOutcome> {
        val started = TimeSource.Monotonic.markNow()
        TelemetryHub.instance.track(AnalyticsEvents.feedRequest(feedId, tag ?: "recommend", source, cursor ?: "first"))
        val outcome = this.source.fetchPage(cursor, tag, pageSize)
        // Shuffles before filtering, so the reported song count is the count after filtering.
        val shuffled = recommendationPageShuffler(outcome.page.songs).filterNot { contentFilter.isActiveUser(it.authorId ?: it.userId) }
        val snapshot = outcome.copy(page = outcome.page.copy(songs = shuffled))
        // The result event reports success for CONTENT and EMPTY and fail for anything else, with
        // the elapsed request time in ms.
        TelemetryHub.instance.track(AnalyticsEvents.feedRequestResult(feedId, resultStatus(snapshot), snapshot.page.songs.size, started.elapsedNow().inWholeMilliseconds, tag ?: "recommend", errorReason(snapshot)))
        return feedId to snapshot
    }
    // Yields "feed_1", "feed_2" and so on. The counter is never reset, so ids stay unique for this
    // instance.
    private fun nextFeedId(): String { feedIdCounter++; return "feed_$feedIdCounter" }

    private fun paginationStatus(current: HomeRecommendationState) = if (current.hasMore && current.nextCursor != null) GenerationState.IDLE else GenerationState.END

    // A non-positive size from the provider falls back to 100. Example: 0 gives 100, 30 gives 30.
    private fun pageSizeOrDefault() = shuffleBatchSizeProvider().takeIf { it > 0 } ?: 100

    // An impression is recorded only once per feed and item, after the item stayed active for 500 ms.
    private fun trackImpression(contentId: String, index: Int) {
        // Uses the feed id of the page that delivered the item, then the current feed. With
        // neither, no impression is tracked.
        val impressionFeedId = contentFeedIds[contentId] ?: currentFeedId ?: return
        val key = "$impressionFeedId:$contentId"
        if (key in trackedImpressions) return
        // Only one impression timer exists. Settling on another item within 500 ms cancels it, and
        // the key is stored only once the timer fires while the item is still active.
        impressionJob?.cancel(); impressionJob = scope.launch { delay(500); if (state.value.activeContentId == contentId && trackedImpressions.add(key)) TelemetryHub.instance.track(AnalyticsEvents.feedItemImpression(contentId, impressionFeedId, index, currentTag ?: "recommend", index == 0, 500)) }
    }

    private fun loadTag(tag: String?) {
        val cur = state.value
        // Skips reloading a tag whose content is already shown and not marked dirty.
        if (cur.isLoaded && !cur.isDirty && currentTag == tag && cur.phase == LoadState.CONTENT) return
        requestId++
        val rid = requestId
        // Both jobs are cancelled and the cursors cleared before the new tag is set, so older
        // results fail the requestId or tag check.
        loadJob?.cancel()
        paginateJob?.cancel()
        isPaginating = false
        currentTag = tag
        anchorToken = null
        nextToken = null
        pageSize = pageSizeOrDefault()
        loadJob = scope.launch {
            state.update { it.copy(phase = LoadState.LOADING, isRefreshing = false) }
            val feedId = nextFeedId()
            val (trackedFeedId, nextPageOutcome) = fetchPageOf(null, tag, "first", feedId, pageSize)
            if (!scope.isActive || rid != requestId || currentTag != tag) return@launch
            nextToken = if (nextPageOutcome.page.hasMore) nextPageOutcome.page.nextCursor else null
            currentFeedId = trackedFeedId
            trackedImpressions.clear()
            contentFeedIds.clear()
            nextPageOutcome.page.songs.forEach { contentFeedIds[it.contentId] = trackedFeedId }
            seenIds = nextPageOutcome.page.songs.map { it.contentId }.toSet()
            // Replaces the whole state rather than copying it, so every field not set by toUiState
            // goes back to its default.
            state.value = toUiState(nextPageOutcome)
            if (state.value.items.isEmpty() && state.value.hasMore) loadMoreIfNeeded()
        }
    }

    private fun pullToRefresh(anchored: Boolean) {
        val cur = state.value
        if (cur.isRefreshing) return
        // Falls back to a full load unless content is showing, or shuffling is on and a loaded
        // feed is empty.
        if (cur.phase != LoadState.CONTENT && (!shuffleEnabled || !cur.isLoaded || cur.phase != LoadState.EMPTY)) { loadTag(currentTag); return }
        requestId++
        val rid = requestId
        loadJob?.cancel()
        paginateJob?.cancel()
        isPaginating = false
        val tag = currentTag
        // Without shuffling, every refresh starts at the first page. With it, an unanchored
        // refresh moves on to the page after the last one, and an anchored refresh asks for the
        // last refresh's cursor again.
        val cursor = if (shuffleEnabled) { if (anchored) anchorToken else nextToken } else null
        // An anchored refresh keeps the page size in use; an unanchored one reads the provider
        // again.
        val size = if (anchored) pageSize else pageSizeOrDefault()
        val previousSeen = seenIds
        val previousFeedId = currentFeedId ?: "none"
        val feedId = nextFeedId()
        state.update { it.copy(isRefreshing = true, loadMorePhase = paginationStatus(it)) }
        TelemetryHub.instance.track(AnalyticsEvents.feedRefresh("pull_down", previousFeedId, feedId))
        loadJob = scope.launch {
            val (_, nextPageOutcome) = fetchPageOf(cursor, tag, "pull_down", feedId, size)
            if (!scope.isActive || rid != requestId || currentTag != tag) return@launch
            // A failed refresh only clears the refreshing flag, so the list, cursors and seenIds
            // stay as they were.
            if (nextPageOutcome.status != ContentState.CONTENT && nextPageOutcome.status != ContentState.EMPTY) { state.update { it.copy(isRefreshing = false) }; return@launch }
            anchorToken = cursor
            nextToken = if (nextPageOutcome.page.hasMore) nextPageOutcome.page.nextCursor else null
            pageSize = size
            val pageIds = HashSet<String>()
            val uniquePage = nextPageOutcome.page.songs.filter { pageIds.add(it.contentId) }
            val pageContentIds = uniquePage.map { it.contentId }.toSet()
            // When anchored, items of the old list that were never part of a page are kept behind the new page.
            val carry = if (anchored) cur.items.filter { it.contentId !in previousSeen && it.contentId !in pageContentIds } else emptyList()
            // Filters again, which also drops carried items whose users were flagged while the
            // fetch was in progress.
            val items = (uniquePage + carry).filterNot { contentFilter.isActiveUser(it.authorId ?: it.userId) }
            // When items are carried over, the old cursor and hasMore are kept so pagination
            // continues after them. Otherwise the new page's cursor is used. An anchored refresh
            // keeps the active item if it is still present.
            state.update { old -> val active = if (anchored && old.activeContentId != null && items.any { it.contentId == old.activeContentId }) old.activeContentId else items.firstOrNull()?.contentId; old.copy(items = items, activeContentId = active, phase = if (items.isEmpty()) LoadState.EMPTY else LoadState.CONTENT, nextCursor = if (carry.isEmpty()) nextPageOutcome.page.nextCursor else cur.nextCursor, hasMore = if (carry.isEmpty()) nextPageOutcome.page.hasMore && nextPageOutcome.page.nextCursor != null else cur.hasMore, isRefreshing = false, isDirty = false, isLoaded = true, loadMorePhase = if (carry.isEmpty()) endStatus(nextPageOutcome.page) else paginationStatus(cur)) }
            currentFeedId = feedId
            trackedImpressions.clear()
            // contentFeedIds is only added to here, so carried items keep the feed id of their
            // original page.
            uniquePage.forEach { contentFeedIds[it.contentId] = feedId }
            seenIds = pageContentIds
            // Only an unanchored refresh announces the first item as settled, at index 0.
            if (!anchored) items.firstOrNull()?.let { actions.tryEmit(FeedEvent.Settled(it.contentId, 0, items.getOrNull(1)?.contentId)) }
            if (items.isEmpty() && state.value.hasMore) loadMoreIfNeeded()
        }
    }

    private companion object

    private fun resultStatus(outcome: HomeFeedOutcome) = if (outcome.status == ContentState.CONTENT || outcome.status == ContentState.EMPTY) "success" else "fail"

    private fun errorReason(outcome: HomeFeedOutcome) = when (outcome.status) { ContentState.CONTENT, ContentState.EMPTY -> "none"; ContentState.NETWORK_ERROR -> "network_error"; ContentState.ERROR -> "unknown_error" }

    // A CONTENT outcome with no songs is shown as EMPTY. hasMore also needs a non-null cursor,
    // matching endStatus.
    private fun toUiState(outcome: HomeFeedOutcome) = HomeRecommendationState(items = outcome.page.songs, activeContentId = outcome.page.songs.firstOrNull()?.contentId, phase = if (outcome.status == ContentState.CONTENT && outcome.page.songs.isEmpty()) LoadState.EMPTY else toEntryStatus(outcome.status), nextCursor = outcome.page.nextCursor, hasMore = outcome.page.hasMore && outcome.page.nextCursor != null, isLoaded = true, loadMorePhase = endStatus(outcome.page))

    // Gives the same result as paginationStatus, but reads the fetched page instead of the current
    // state.
    private fun endStatus(page: HomeFeedPage) = if (page.hasMore && page.nextCursor != null) GenerationState.IDLE else GenerationState.END

    private fun toEntryStatus(status: ContentState) = when (status) { ContentState.CONTENT -> LoadState.CONTENT; ContentState.EMPTY -> LoadState.EMPTY; ContentState.NETWORK_ERROR -> LoadState.NETWORK_ERROR; ContentState.ERROR -> LoadState.ERROR }
}
