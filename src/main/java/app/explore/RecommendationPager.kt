/*
 * Shows recommendation songs in a vertical pager with one song per page, and keeps the page in
 * step with an external preferred id while telling user drags apart from scrolls started by code.
 * RecommendationPager builds the page ids, holds the shared state and runs three coroutines: one
 * marks a drag as pending, one re-aims the pager whenever the ids, the initial id or the
 * refreshing flag change, and one waits for the pager to stop and then lets the target tracker
 * decide what to report. PagerContent draws the pager, wires pull-to-refresh and a developer
 * page-move hook, and gives each page a highlight status built from the shared counters. A scroll
 * requested while a drag is pending is stored, and the settle handler later either runs it or
 * drops it.
 */
package app.explore

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PageSize
import androidx.compose.foundation.pager.PagerDefaults
import androidx.compose.foundation.pager.PagerSnapDistance
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.NonRestartableComposable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.testTag
import app.design.PullRefreshNestedScroll
import app.design.PullRefreshState
import app.home2.Song
import app.player.ui.LocalPlayerHighlight
import app.player.ui.PageItemStatus
import dialog.DeveloperInteractionModifiers
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.distinctUntilChanged

@Composable
fun RecommendationPager(
    items: List<Song>,
    initialId: String?,
    onUserSettled: (String) -> Unit,
    onUserInteraction: () -> Unit,
    onPageConfirmed: ((String) -> Unit)? = null,
    initialCounter: Long = 0L,
    pullEnabled: Boolean = false,
    refreshing: Boolean = false,
    onRefresh: () -> Unit = {},
    pullRefreshState: PullRefreshState? = null,
    userScrollEnabled: Boolean = true,
    testTag: String = "home_recommendation_pager",
    contentIds: List<String>? = null,
    onRefreshed: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    pageContent: @Composable (Song) -> Unit,
) {
    // Songs without a usable id get no page.
    val pages = items.mapIndexedNotNull { index, song ->
        val songId = song.songId?.takeIf { it.isNotBlank() } ?: return@mapIndexedNotNull null
        // contentIds is indexed by position in items, not in pages, so a skipped song still uses
        // up its slot: items [no-id, b] with contentIds [x, y] give one page keyed y. A missing or
        // short contentIds list falls back to the song id.
        RecommendationPage(contentId = contentIds?.getOrNull(index) ?: songId, song = song)
    }
    // These ids also become the VerticalPager item keys, and Compose requires those keys to be
    // unique.
    val pageIds = pages.map { it.contentId }
    // rememberPagerState uses this index only when the state is first created; later changes to
    // the list are handled by the sync effect below.
    val initialPage = ContentIndexResolver.resolveIndex(
        contentIds = pageIds,
        targetId = initialId,
        currentId = null,
        fallbackIndex = 0,
    )
    val pagerState = rememberPagerState(initialPage = initialPage, pageCount = { pages.size })
    // Holds the ids seen by the last run of the sync effect, so that effect can tell which song
    // the pager showed before the list changed.
    var lastSyncedPageIds by remember { mutableStateOf(pageIds) }
    var selectedId by remember { mutableStateOf(initialId) }
    // Mirrors the last refreshing value. A change from true to false with a non-empty list is what
    // clears the hold.
    var holdRequestedOnce by remember { mutableStateOf(refreshing) }
    // Holds the id the user was anchored on when the current drag began; it is cleared when the
    // pager settles.
    var pendingSelectedId by remember { mutableStateOf<String?>(null) }
    // The State object itself is handed to PagerContent so each page can read it without taking a
    // parameter copy.
    val pendingAnchorRequestedState = remember { mutableStateOf(false) }
    var pendingAnchorRequested by pendingAnchorRequestedState
    var pendingBringForward by remember { mutableStateOf(false) }
    val lastCommittedIdState = remember { mutableStateOf(pageIds.getOrNull(initialPage)) }
    var lastCommittedId by lastCommittedIdState
    // Counts page changes seen during one drag when onPageConfirmed is set. It is reset to 0 on
    // any commit made outside a drag and is read by pages as their syncNonce.
    val createdCounterState = remember { mutableStateOf(0L) }
    var createdCounter by createdCounterState
    // Copies initialCounter at each commit and becomes every page's stableKey.
    val holdCounterState = remember { mutableStateOf(initialCounter) }
    var holdCounter by holdCounterState
    // Holds a scroll the sync effect could not run because a drag was pending.
    var scrollRequest by remember { mutableStateOf<ScrollRequest?>(null) }
    val targetTracker = remember { RecommendationTargetTracker() }
    val scope = rememberCoroutineScope()
    // These updated states let the long-running collectors read the newest list and callbacks
    // without restarting.
    val currentPageIds = rememberUpdatedState(pageIds)
    val currentOnUserInteraction = rememberUpdatedState(onUserInteraction)
    val currentOnUserSettled = rememberUpdatedState(onUserSettled)
    val currentOnRefresh = rememberUpdatedState(onRefreshed)
    val currentOnPageConfirmed = rememberUpdatedState(onPageConfirmed)
    val currentHoldCounter = rememberUpdatedState(initialCounter)
    // Keyed only on pagerState, so this collector lives as long as the pager state and sees every
    // drag start.
    LaunchedEffect(pagerState) {
        pagerState.interactionSource.interactions.collect { interaction ->
            if (interaction is DragInteraction.Start) {
                // Only the first drag of a pending cycle clears bring-forward. Further drags
                // before the pager settles keep the flag as it is.
                if (!pendingAnchorRequested) {
                    pendingBringForward = false
                }
                val primaryId = ContentIndexResolver.pick(
                    firstValue = pendingSelectedId,
                    preferFirst = pendingAnchorRequested,
                    secondValue = currentPageIds.value.getOrNull(pagerState.currentPage),
                )
                pendingSelectedId = primaryId
                // Raises bring-forward when the page under the pager is not the chosen anchor, for
                // example when a second drag starts on page c while anchor b is still held.
                if (currentPageIds.value.getOrNull(pagerState.currentPage)
                        ?.takeIf { it != primaryId } != null
                ) {
                    pendingBringForward = true
                }
                // Marks the drag as pending. The sync effect then queues its scroll instead of
                // running it, and the settle collector starts acting.
                pendingAnchorRequested = true
                currentOnUserInteraction.value()
            }
        }
    }

    LaunchedEffect(pageIds, initialId, refreshing) {
        // Read before lastSyncedPageIds is overwritten below, so it names the song the old list
        // had at the current index.
        val previousCurrentId = lastSyncedPageIds.getOrNull(pagerState.currentPage)
        // False only when initialId is unchanged and either no contentIds were passed, the ids are
        // the same, or initialId is not in the list. For example, an unchanged b with contentIds
        // given and a list going from [a, b] to [b, c] counts as changed, so the pager aims at b
        // again.
        val preferredChanged = !(
            initialId == selectedId &&
                (contentIds == null || pageIds == lastSyncedPageIds || initialId !in pageIds)
            )
        // True on the first run after refreshing turns off while pages exist; the result is the
        // fresh list's first page.
        val clearHold = holdRequestedOnce && !refreshing && pageIds.isNotEmpty()
        lastSyncedPageIds = pageIds
        selectedId = initialId
        holdRequestedOnce = refreshing

        // Releases an existing temporary target unless it already points at the new aim, which is
        // the first page on clearHold and initialId otherwise.
        if (preferredChanged || clearHold) {
            targetTracker.temporaryTarget
                ?.takeIf { it.contentId != if (clearHold) pageIds.first() else initialId }
                ?.let { targetTracker.releaseTarget(it) }
        }
        // The bookkeeping above still runs for an empty list, but nothing is scrolled. This early
        // exit also keeps first() below from running on an empty list.
        if (pageIds.isEmpty()) return@LaunchedEffect

        // After a refresh the drag state, both counters and any queued scroll are reset, and the
        // first page counts as committed.
        if (clearHold) {
            pendingAnchorRequested = false
            pendingBringForward = false
            createdCounter = 0L
            lastCommittedId = pageIds.firstOrNull()
            holdCounter = currentHoldCounter.value
            scrollRequest = null
        }

        // A temporary target is kept only while it still matches initialId and is present in the
        // new list.
        val retainedTargetId =
            targetTracker.temporaryTarget?.contentId?.takeIf { it == initialId && it in pageIds }
        // Order of preference: the first page after a refresh, then a changed initialId that is
        // present, then a retained target.
        val preferredContentId = when {
            clearHold -> pageIds.first()
            preferredChanged -> initialId?.takeIf { it in pageIds }
            else -> retainedTargetId
        }
        val hasPreferredTarget = preferredContentId != null
        // Without a preferred target the previous song's id is passed, so the same song stays in
        // view across list changes. Old [a, b, c] at index 1 with new [x, b, c] passes b; the
        // current index is the last fallback.
        val targetIndex = ContentIndexResolver.resolveIndex(
            contentIds = pageIds,
            targetId = preferredContentId ?: initialId,
            currentId = previousCurrentId.takeUnless { hasPreferredTarget },
            fallbackIndex = pagerState.currentPage,
        )
        // Animation is requested only for a preferred target, and scrollToRequest still gates it
        // through shouldAnimateScroll.
        val request = ScrollRequest(index = targetIndex, animate = hasPreferredTarget)
        // The target is fetched or created before scrolling so it can be discarded once the scroll
        // finishes.
        val target = preferredContentId?.let { targetTracker.getOrCreateTarget(it) }
        // While the user holds the pager the scroll is queued until it settles.
        if (pendingAnchorRequested) {
            scrollRequest = request
            return@LaunchedEffect
        }
        // When an input change restarts this effect, the running scroll is cancelled before it can
        // discard the target.
        try {
            scrollToRequest(pagerState, request)
            target?.let { targetTracker.discardTarget(it) }
        } catch (cause: CancellationException) {
            // A cancelled scroll leaves the target unconsumed.
        }
    }
    // Restarts whenever the id list changes, so its closures see the matching list.
    LaunchedEffect(pagerState, pageIds) {
        snapshotFlow {
            // distinctUntilChanged lets the collector run only when the scrolling flag, settled
            // page or current page actually changes.
            Triple(pagerState.isScrollInProgress, pagerState.settledPage, pagerState.currentPage)
        }.distinctUntilChanged().collect { settlement ->
            val (scrollInProgress, settledPage, observedPage) = settlement
            val observedId = currentPageIds.value.getOrNull(observedPage)
            // Outside a drag, any movement is committed silently with the nonce reset to 0, so
            // page moves made by code never bump createdCounter.
            if (!pendingAnchorRequested) {
                if (observedId != null && observedId != lastCommittedId) {
                    lastCommittedId = observedId
                    createdCounter = 0L
                    holdCounter = currentHoldCounter.value
                }
                return@collect
            }
            // During a drag with a confirm callback, each new page passed adds one: dragging from
            // b through c to d leaves createdCounter at 2.
            if (observedId != null && observedId != lastCommittedId && currentOnPageConfirmed.value != null) {
                lastCommittedId = observedId
                createdCounter += 1L
                holdCounter = currentHoldCounter.value
            }
            if (observedId != null && observedId != pendingSelectedId) {
                pendingBringForward = true
            }
            // Nothing is decided until scrolling stops and settledPage is final.
            if (scrollInProgress) {
                return@collect
            }
            val settledId = currentPageIds.value.getOrNull(settledPage)
            val disposition = targetTracker.decide(
                targetContentId = settledId,
                currentContentId = pendingSelectedId,
                keepTargetOnCurrentMatch = pendingBringForward && currentOnPageConfirmed.value != null,
            )
            // The drag state is cleared before the suspending scrolls below, so a drag that starts
            // during them begins a fresh cycle.
            pendingAnchorRequested = false
            pendingSelectedId = null
            pendingBringForward = false

            // The finally block makes onRefreshed run even when a scroll below is cancelled.
            try {
                when (disposition) {
                    is RecommendationDecision.KeepDecision -> {
                        scrollRequest = null
                        currentOnPageConfirmed.value?.invoke(disposition.contentId)
                    }
                    is RecommendationDecision.ScrollFailure -> {
                        scrollRequest = null
                        currentOnUserSettled.value(disposition.contentId)
                    }
                    is RecommendationDecision.ExistingTargetDecision -> {
                        // The target's song may have left the current list; if so, the target is
                        // released and any queued scroll runs instead.
                        val keptIndex = currentPageIds.value.indexOf(disposition.target.contentId)
                        if (keptIndex >= 0) {
                            scrollRequest = null
                            scrollToRequest(
                                pagerState,
                                ScrollRequest(index = keptIndex, animate = true),
                            )
                            targetTracker.discardTarget(disposition.target)
                        } else {
                            targetTracker.releaseTarget(disposition.target)
                            scrollRequest?.let { deferred ->
                                scrollRequest = null
                                scrollToRequest(pagerState, deferred)
                            }
                        }
                    }
                    // With no decision from the tracker, only a queued scroll from the sync effect
                    // is run.
                    RecommendationDecision.NoneDecision -> {
                        scrollRequest?.let { deferred ->
                            scrollRequest = null
                            scrollToRequest(pagerState, deferred)
                        }
                    }
                }
            } finally {
                currentOnRefresh.value?.invoke()
            }
        }
    }

    PagerContent(
        pagerState = pagerState,
        pullRefreshState = pullRefreshState,
        pullEnabled = pullEnabled,
        userScrollEnabled = userScrollEnabled,
        refreshing = refreshing,
        onRefresh = onRefresh,
        modifier = modifier,
        testTag = testTag,
        pageIds = currentPageIds,
        scope = scope,
        onUserInteraction = currentOnUserInteraction,
        onUserSettled = currentOnUserSettled,
        onRefreshed = currentOnRefresh,
        pages = pages,
        onPageConfirmed = onPageConfirmed,
        pendingAnchorRequested = pendingAnchorRequestedState,
        lastCommittedId = lastCommittedIdState,
        createdCounter = createdCounterState,
        holdCounter = holdCounterState,
        pageContent = pageContent,
    )
}

/**
 * Draws the pager inside a pull-to-refresh box. It reads shared state through State holders, so
 * the values are read where they are used, and it sets the pull state's scroll flag on every
 * recomposition.
 */
@Composable
@NonRestartableComposable
private fun PagerContent(
    pagerState: androidx.compose.foundation.pager.PagerState,
    pullRefreshState: PullRefreshState?,
    pullEnabled: Boolean,
    userScrollEnabled: Boolean,
    refreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier,
    testTag: String,
    pageIds: State<List<String>>,
    scope: CoroutineScope,
    onUserInteraction: State<() -> Unit>,
    onUserSettled: State<(String) -> Unit>,
    onRefreshed: State<(() -> Unit)?>,
    pages: List<RecommendationPage>,
    onPageConfirmed: ((String) -> Unit)?,
    pendingAnchorRequested: State<Boolean>,
    lastCommittedId: State<String?>,
    createdCounter: State<Long>,
    holdCounter: State<Long>,
    pageContent: @Composable (Song) -> Unit,
) {
    // Treats page 0 as resting when its offset is under a thousandth of a page, which ignores tiny
    // leftover offsets after a snap.
    val firstPage = pagerState.currentPage == 0 && abs(pagerState.currentPageOffsetFraction) < 0.001f
    if (pullRefreshState != null) {
        pullRefreshState.isScrollActive = (
            ScrollStateFactory.ScrollStateRule.resolve(
                pullEnabled = pullEnabled && userScrollEnabled,
                currentPage = pagerState.currentPage,
                firstPage = firstPage,
                refreshing = refreshing || pullRefreshState.isRefreshing,
            )
        )
    }
    // The nested-scroll connection is rebuilt only when the pull state or the refresh callback
    // changes.
    val nestedScrollConnection = remember(pullRefreshState, onRefresh) {
        pullRefreshState?.let { PullRefreshNestedScroll(it, onRefresh) }
    }
    // The target is the settled page plus offset, clamped to the list: settled 1 of 3 pages gives
    // 2 for +5 and 0 for -5, and an empty list clamps to 0.
    val pagerModifier = DeveloperInteractionModifiers.movePages(
        modifier = modifier
            .fillMaxSize()
            .testTag(testTag),
        settledPage = { pagerState.settledPage },
        onMove = { offset, onResult ->
            val currentPage = pagerState.settledPage
            val targetPage = (currentPage.toLong() + offset).coerceIn(
                minimumValue = 0L,
                maximumValue = (pageIds.value.size - 1).coerceAtLeast(0).toLong(),
            ).toInt()
            if (!userScrollEnabled || pageIds.value.isEmpty()) {
                // onResult takes null on success and a short reason string otherwise.
                onResult("UI page unavailable")
            } else {
                scope.launch {
                    try {
                        onUserInteraction.value()
                        pagerState.scrollToPage(targetPage)
                        val targetId = pageIds.value.getOrNull(targetPage)
                        if (targetId == null) {
                            onResult("UI page unavailable")
                        } else {
                            // onUserSettled fires only when the page actually changed, not for a
                            // move that stays on the current page.
                            if (targetPage != currentPage) {
                                onUserSettled.value(targetId)
                            }
                            onResult(
                                if (pagerState.settledPage == targetPage) null else "UI page did not settle",
                            )
                        }
                    } catch (cause: CancellationException) {
                        onResult("Scroll interrupted")
                    } finally {
                        // onRefreshed runs on every path of the move, including failure and
                        // cancellation.
                        onRefreshed.value?.invoke()
                    }
                }
            }
        },
    )
    Box(
        modifier = Modifier
            .fillMaxSize()
            .then(nestedScrollConnection?.let { Modifier.nestedScroll(it) } ?: Modifier)
            .testTag("recommendation_pull_refresh"),
        contentAlignment = Alignment.TopStart,
    ) {
        // A fling moves at most one page, and a drag past a third of a page snaps forward.
        val pagerFlingBehavior = PagerDefaults.flingBehavior(
            state = pagerState,
            pagerSnapDistance = PagerSnapDistance.atMost(1),
            snapPositionalThreshold = RECOMMENDATION_PAGER_SNAP_POSITIONAL_THRESHOLD,
        )
        VerticalPager(
            state = pagerState,
            modifier = pagerModifier,
            pageSize = PageSize.Fill,
            flingBehavior = pagerFlingBehavior,
            userScrollEnabled = userScrollEnabled,
            key = { pages[it].contentId },
        ) { page ->
            Box(
                modifier = DeveloperInteractionModifiers.markInteractive(
                    Modifier
                        .fillMaxSize()
                        .testTag("recommendation_page"),
                ),
                contentAlignment = Alignment.TopStart,
            ) {
                // The status is null when no onPageConfirmed is given, so pages then receive no
                // highlight data.
                val playerStatus = onPageConfirmed?.let {
                    // During a drag every page counts as committed; otherwise only the last
                    // committed song does. Uncommitted pages get a syncNonce of 0.
                    val committedPage =
                        pendingAnchorRequested.value ||
                            pages[page].contentId == lastCommittedId.value
                    PageItemStatus(
                        syncNonce = if (committedPage) createdCounter.value else 0L,
                        stableKey = holdCounter.value,
                        isTransitionLeader = page == pagerState.currentPage,
                    )
                }
                CompositionLocalProvider(LocalPlayerHighlight provides playerStatus) {
                    pageContent(pages[page].song)
                }
            }
        }
    }
}

private const val RECOMMENDATION_PAGER_SNAP_POSITIONAL_THRESHOLD = 1f / 3f

/**
 * A request for the page already shown returns at once without scrolling.
 */
private suspend fun scrollToRequest(pagerState: androidx.compose.foundation.pager.PagerState, request: ScrollRequest) {
    if (request.index == pagerState.currentPage) return
    if (request.animate && shouldAnimateScroll(pagerState.currentPage, request.index)) {
        pagerState.animateScrollToPage(request.index)
    } else {
        pagerState.scrollToPage(request.index)
    }
}

// Programmatic scrolls always jump without animation.
fun shouldAnimateScroll(
    from: Int,
    to: Int,
): Boolean {
    return false
}
