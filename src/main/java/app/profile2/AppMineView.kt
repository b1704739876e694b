package app.profile2

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import app.design.rememberBrandPullRefreshState
import app.download.ProfileTab
import app.download.TabLayoutState

/**
 * The Mine page: the profile header above the pager of profile tabs (ProfileTabsContent). The
 * tab shown after each settled swipe is opened (and loaded) through TabIndexCollector; the tab
 * bar's "manage" hands its tab to onTabClick, which starts TabContent's batch management of it.
 * With a split layout the page does not reserve room for the bottom chrome.
 */
@Composable
internal fun AppMineView(
    app: AppShell,
    onTabClick: (ProfileTab) -> Unit,
    isSplit: Boolean,
    showMenu: Boolean,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    val pagerState = rememberPagerState { ProfileTabs.size }
    val listState = app.userStore.listStateFor(tab = app.userStore.tab)
    val tabLayoutState = remember { TabLayoutState() }
    val sortState = remember { mutableStateOf(SortOrder.CardOrder) }
    val coroutineScope = rememberCoroutineScope()
    val pullRefreshState = rememberBrandPullRefreshState(maxOffset = with(density) { 80.dp.toPx() })
    // The header fades out as the list scrolls past it.
    val headerAlpha = remember(listState) {
        derivedStateOf {
            if (listState.firstVisibleItemIndex > 0) 1f else 0f
        }
    }
    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.settledPage }.collect(TabIndexCollector(app))
    }
    // The shown tab's list nearing its end loads the tab's next page.
    LaunchedEffect(listState) {
        snapshotFlow { Triple(listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index, listState.layoutInfo.totalItemsCount, app.userStore.isLoadingMoreCurrentTab()) }
            .collect(TabStateCollector(app))
    }
    BoxWithConstraints(modifier = modifier) {
        val content = ProfileTabsContent(
            listState = listState,
            density = density,
            tabLayoutState = tabLayoutState,
            appShell = app,
            sortState = sortState,
            pagerState = pagerState,
            coroutineScope = coroutineScope,
            headerVisible = !isSplit,
            bottomVisible = showMenu,
            pullRefreshState = pullRefreshState,
            headerAlpha = headerAlpha,
            onSortChanged = { order -> sortState.value = order },
            onTabClick = onTabClick,
        )
        with(content) { Content() }
    }
}
