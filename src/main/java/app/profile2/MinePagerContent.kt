/*
 * Renders one page of the profile pager as a lazy list: a header, a sticky tab bar, the tab's
 * items and a bottom slot. The class holds values captured from the caller. Its composable
 * extension finds the tab for the page and computes that tab's items under the current sort order.
 * It then passes them to showGenerationRows with a pixel spacing and provides an
 * identity-to-position map to the list. The list's key lookup turns keys into lazy indices and can
 * ask the editor to load more items, as the bottom item does when it is composed.
 */
package app.profile2

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import app.design.PullRefreshState

import app.download.SpacingCalculator

import dialog.findItemIndex
import dialog.keyedInteraction
import dialog.markInteractive

import app.profile.ui.isNearOffset

/**
 * sortOrder is read during composition, so changing its value recomposes the page with items in
 * the new order.
 */
internal class MinePagerContent(
    private val appShell: AppShell,
    private val itemsPerRow: Int,
    private val density: Density,
    private val showCurrent: Boolean,
    private val sortOrder: MutableState<SortOrder>,
    private val boxScope: BoxWithConstraintsScope,
    private val padding: Float,
    private val pagerState: PagerState,
    private val topInset: Float,
    private val refreshState: PullRefreshState,
    private val showSpacer: Boolean,
) {

    @Composable
    fun PagerScope.MinePagerContent(page: Int) {
        // The page index selects the tab directly, so page must be a valid index into ProfileTabs.
        val tab = ProfileTabs[page]
        val state = appShell.userStore.listStateFor(tab = tab)
        val choice = sortOrder.value
        val items = tabItemsOf(appShell, tab, itemsPerRow, choice)
        // Sizes become pixels first; for example, at density 2 a padding of 16 gives 32 px and the
        // 4.dp gap gives 8 px. Generation is requested only for the store's selected tab, and only
        // when showCurrent is true.
        showGenerationRows(
            cellInfos = items,
            listState = state,
            spacing =
                SpacingCalculator.calculate(
                    maxWidthPx = with(density) { boxScope.maxWidth.roundToPx() },
                    horizontalPaddingPx = with(density) { padding.dp.roundToPx() },
                    spacingPx = with(density) { 4.dp.roundToPx() },
                    itemsPerRow = itemsPerRow,
                ),
            shouldGenerate =
                showCurrent &&
                    tab == appShell.userStore.tab,
            rememberCoverPrefetcher(),
        )
        // Maps each identity that occurs exactly once to its position in the tab's items.
        val pageMap =
            items
                .withIndex()
                .groupBy { it.value.identity }
                .mapNotNull { (id, vals) ->
                    vals.singleOrNull()?.let { id to it.index }
                }
                .toMap()
        // Content inside this block can read pageMap through localPageMap.
        CompositionLocalProvider(localPageMap provides pageMap) {
        LazyColumn(
            modifier =
                Modifier
                    .fillMaxSize()
                    .testTag("profile_tab_${tab.name.lowercase()}")
                    .keyedInteraction(tab.name.lowercase())
                    .markInteractive()
                    .findItemIndex { key ->
                        when {
                            // This key resolves to 0, the position of the header item added first
                            // below.
                            key == "profile_header" -> 0

                            else -> {
                                // When parseSlotIndex gives null, no load is started and the
                                // lookup yields -1.
                                val idx = parseSlotIndex(key)
                                // A key past the loaded items on the current tab asks for more.
                                if (
                                    idx != null &&
                                    idx >= items.size &&
                                    tab == appShell.userStore.tab &&
                                    !appShell.userStore.isLoadingMoreCurrentTab()
                                ) {
                                    // The isLoadingMoreCurrentTab check stops repeated lookups
                                    // from starting another load while one is reported as running.
                                    appShell.profileEditor.loadCurrentTab()
                                }
                                // For example, with 10 items a key for slot 12 starts a load and
                                // resolves to -1 until more items arrive.
                                idx?.let { items.getOrNull(it)?.lazyIndex } ?: -1
                            }
                        }
                    },
            state = state,
        ) {
            // The pager's fractional offset lets a page count as visible while a swipe is still in
            // progress, as judged by isNearOffset.
            val isVisibleTab =
                showCurrent &&
                    isNearOffset(page, pagerState.currentPage, pagerState.currentPageOffsetFraction)
            item(key = "profile", content = ProfileScreenLambdas.headerLambda)
            stickyHeader(key = "mine-tabs") { ProfileScreenLambdas.stickyHeaderLambda(this) }
            // The trailing lambda defers reading refreshState.offset until addTabItems calls it,
            // instead of reading it once here.
            addTabItems(
                scope = this,
                appShell = appShell,
                tab = tab,
                isVisibleTab = isVisibleTab,
                sortModeChoice = sortOrder.value,
                itemsPerRow = itemsPerRow,
                topInset = topInset,
                horizontalPadding = padding,
            ) { refreshState.offset }
            // LaunchedEffect(Unit) starts each time this item enters composition, so scrolling
            // away and back to the end runs it again.
            item(key = "mine-bottom-space") {
                // The end of the shown tab's list in view loads the tab's next page.
                if (tab == appShell.userStore.tab) LaunchedEffect(Unit) { FlushSuspendLambda(appShell)(this) }
                // The effect above is already launched, so the next-page load still happens when
                // no spacer is shown.
                if (!showSpacer) {
                    return@item
                }
                Box(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .playlistBottomPadding(null),
                )
            }
        }
        }
    }
}
