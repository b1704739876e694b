/*
 * Lays out the profile tab pager beneath a collapsing header driven by a shared lazy list's scroll
 * position. Content derives the header offset from the list, pushes header and bar sizes into the
 * tab layout state, and scrolls the list to a requested song's grid row. The pager hosts one page
 * per profile tab, and the header above it fades and slides while its tab row follows pager
 * progress. Tabs change through taps via scrollToTab or through the key handler via
 * scrollToTabKey, which reports its outcome through a callback.
 */
package app.profile2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import app.design.LayoutDefaults
import app.design.PullRefreshState

import app.download.ProfileTab
import app.download.TabLayoutState

import dialog.DeveloperInteractionModifiers

import java.util.Locale

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the state that the pager, the header and the scroll effect share; the sort order lives in
 * sortState and is changed in place by toggleSortOrder.
 */
internal class ProfileTabsContent(
    private val listState: LazyListState,
    private val density: Density,
    private val tabLayoutState: TabLayoutState,
    private val appShell: AppShell,
    private val sortState: MutableState<SortOrder>,
    private val pagerState: PagerState,
    private val coroutineScope: CoroutineScope,
    private val headerVisible: Boolean,
    private val bottomVisible: Boolean,
    private val pullRefreshState: PullRefreshState,
    private val headerAlpha: State<Number>,
    private val onSortChanged: (SortOrder) -> Unit,
    private val onTabClick: (ProfileTab) -> Unit,
) {
    /**
     * Must run inside a BoxWithConstraintsScope, because it reads maxWidth and maxHeight there and
     * pins the header with align.
     */
    @Composable
    fun BoxWithConstraintsScope.Content() {
        val maxWidth = maxWidth
        val maxHeight = maxHeight
        val layout = LayoutDefaults.computeLayout(maxWidth.value)
        // Widths below 600dp force 3 columns and a 5dp inset; wider layouts take the computed
        // columns and add 2dp to the inset.
        val gridColumns = if (maxWidth < 600.dp) 3 else layout.gridColumns
        val gridHorizontalPadding = if (maxWidth < 600.dp) 5.dp else layout.gridContentInset + 2.dp
        val avatarSizePx = with(LocalDensity.current) { avatarSize.roundToPx() }
        // The offset grows with list scroll up to one avatar height. With avatarSizePx 200, item 0
        // at offset 150 gives 150, offset 300 clamps to 200, and any later first item gives 200.
        val headerScrollOffset by remember(listState, avatarSizePx) {
            derivedStateOf {
                val index = listState.firstVisibleItemIndex
                if (index > 0) {
                    avatarSizePx // fully collapsed if scrolled past item 0
                } else {
                    listState.firstVisibleItemScrollOffset.coerceIn(0, avatarSizePx)
                }
            }
        }
        // The remaining header height in pixels shrinks as the list scrolls, down to the backdrop
        // height once fully collapsed.
        val headerOffsetPx = with(density) {
            (avatarSize + backdropSize).toPx()
        } - headerScrollOffset
        // This is 0 while the header is hidden, both bars' heights while a song is current, and
        // otherwise the single bar height.
        val bottomBarHeightPx = with(density) {
            (if (!headerVisible) 0.dp else if (appShell.nowPlaying.currentSongId() != null) {
                expandedBarHeight + compactBarHeight
            } else {
                bottomBarHeight
            }).toPx()
        }
        // The push happens after each committed composition, so tabLayoutState only sees values
        // from a frame that was applied.
        SideEffect {
            tabLayoutState.setWidth(headerOffsetPx)
            tabLayoutState.setHeight(bottomBarHeightPx)
        }
        val scrollToUid = appShell.userStore.currentSongId
        val scrollToCardHint = appShell.userStore.coverIndex
        val scrollToTabKey = appShell.userStore.playbackTicks
        val mySongs = getVisualStateList(appShell)
        // Any key change cancels the running scroll and starts a new one; the sort order is part
        // of the keys because it changes which row a song lands in.
        LaunchedEffect(scrollToUid, scrollToCardHint, scrollToTabKey, mySongs, gridColumns, readSortOrder2(sortState)) {
            if (scrollToUid.isNullOrBlank()) return@LaunchedEffect
            val gridItems = mySongs.mapIndexed { i, s -> GridItem(s, i) }
            // Only DateDescending sorts newest first; CardOrder sorts ascending by createdAtMs.
            val desc = readSortOrder2(sortState) == SortOrder.DateDescending
            val sort = if (desc) {
                gridItems.sortedByDescending { it.song.createdAtMs }
            } else {
                gridItems.sortedBy { it.song.createdAtMs }
            }
            // A non-null result is taken as an index into the unsorted items and matched against
            // lazyIndex to find the item's position in sorted order.
            app.download.MineListScrollUtils.tabBarVisibility(scrollToUid, gridItems.map { give ->
                give.song.id
            }, scrollToCardHint)?.let { itemIndex ->
                val sortedPos = sort.indexOfFirst { give ->
                    give.lazyIndex == itemIndex
                }
                // A position of -1 means no item matched, and then the list does not scroll.
                if (sortedPos >= 0) {
                    val row = sortedPos / gridColumns
                    // Rows are counted from list index 4. With sortedPos 7 and 3 columns, row is 2
                    // and the target is item 6.
                    val targetItem = 4 + row
                    listState.scrollToItem(targetItem)
                }
            }
        }
        // This builds the pager modifier with a test tag, a key-to-page lookup and a scroll
        // handler that routes to scrollToTabKey.
        val androidHooks = DeveloperInteractionModifiers.dismissAction(
            DeveloperInteractionModifiers.findItemIndex(
                Modifier
                    .fillMaxSize()
                    .testTag("profile_tab_pager"),
            ) { key ->
                indexOfTabKey(key)
            },
        ) { key, offset, axis, callback ->
            this@ProfileTabsContent.scrollToTabKey(coroutineScope, pagerState, appShell, key, offset, axis, callback)
        }
        HorizontalPager(
            state = pagerState,
            modifier = androidHooks
                .onGloballyPositioned { tabLayoutState.setBounds(it.boundsInWindow()) },
            beyondViewportPageCount = 1,
            key = { index -> ProfileTabs[index].name },
        ) { page -> with(MinePagerContent(appShell, gridColumns, density, bottomVisible, sortState, this@Content, gridHorizontalPadding.value, pagerState, maxHeight.value, pullRefreshState, headerVisible)) { MinePagerContent(page) } }
        Column(
            modifier = Modifier.align(Alignment.TopStart)
                .fillMaxWidth()
                .graphicsLayer { translationY = -headerScrollOffset.toFloat() },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(avatarSize)
                    .graphicsLayer { alpha = 1f - headerAlpha.value.toFloat() }
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                ProfileSection(appShell)
            }
            ProfileLayout(
                activeTabProgress = (pagerState.currentPage +
                    pagerState.currentPageOffsetFraction).coerceIn(0f, (ProfileTabs.size - 1).toFloat()),
                sortOrder = readSortOrder2(sortState),
                onKeyTabClick = { tab -> scrollToTab(coroutineScope, pagerState, tab) },
                onSortToggle = { toggleSortOrder(sortState) },
                onAction = onSortChanged,
                onManage = onTabClick,
            )
        }
    }

    /**
     * The key must already be lowercase, because only the tab name is lowercased. An unmatched key
     * gives -1.
     */
    private fun indexOfTabKey(key: String): Int =
        ProfileTabs.indexOfFirst { it.name.lowercase(Locale.ROOT) == key }

    private fun scrollToTabKey(
        coroutineScope: CoroutineScope,
        pagerState: PagerState,
        appShell: AppShell,
        key: String,
        offset: Float,
        axis: String,
        callback: (String?) -> Unit,
    ) {
        val index = indexOfTabKey(key)
        // Unknown keys, any axis other than "x", and offsets larger than 0.02 in magnitude are
        // reported through the callback without scrolling.
        if (index < 0 || axis != "x" || abs(offset) > 0.02f) {
            callback("Compose scroll content key unavailable")
            return
        }
        // The callback fires later, once the launched animation ends or throws.
        coroutineScope.launch {
            ScrollToPage(pagerState, index, appShell, callback)
        }
    }
}

internal fun toggleSortOrder(state: MutableState<SortOrder>) {
    // The when has only these two branches, so any new SortOrder value needs its own branch here.
    state.value = when (state.value) {
        SortOrder.CardOrder -> SortOrder.DateDescending
        SortOrder.DateDescending -> SortOrder.CardOrder
    }
}

internal fun scrollToTab(scope: CoroutineScope, pagerState: PagerState, tab: ProfileTab) {
    // A tab missing from ProfileTabs gives -1 and is ignored.
    val index = ProfileTabs.indexOf(tab)
    if (index >= 0) {
        scope.launch {
            animatePagerToPage(pagerState, index)
        }
    }
}

/**
 * Reports null to the callback after the animation completes, or the exception message, with a
 * fallback text, if it throws.
 */
private suspend fun ScrollToPage(pagerState: PagerState, page: Int, appShell: AppShell, callback: (String?) -> Unit) {
    try {
        pagerState.animateScrollToPage(page)
        callback(null)
    } catch (e: Exception) {
        callback(e.message ?: "scroll failed")
    }
}

/**
 * Unlike ScrollToPage, this reports no outcome, so any exception reaches the launching scope.
 */
private suspend fun animatePagerToPage(pagerState: PagerState, page: Int) {
    pagerState.animateScrollToPage(page)
}
