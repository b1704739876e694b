package app.profile2

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import app.design.LayoutDefaults
import app.design.SyncRefreshing
import app.design.rememberBrandPullRefreshState
import app.explore.RecommendationPager
import app.home2.Song
import kotlinx.coroutines.flow.drop

/**
 * The Home page: the recommendation pager on the Feed sub-tab and the explore sections
 * (playlists, popular templates, tags and hit songs, each a title item and its row; the hit songs'
 * category tabs above them) on the Explore sub-tab, with the optional
 * header drawn over the page and the optional footer after the explore sections.
 */
@Composable
internal fun AppHomeView(
    app: AppShell,
    modifier: Modifier,
    isCompact: Boolean,
    showMenu: Boolean,
    topInset: Float,
    hidePipOnFullPlayer: Boolean,
    header: (@Composable () -> Unit)?,
    footer: (@Composable () -> Unit)?,
    onOverlayActiveChanged: (Boolean) -> Unit,
    onMenuVisibleChanged: (Boolean) -> Unit,
) {
    // The song whose lyrics page the feed's summary opened; the mini player hides meanwhile.
    val lyricsSong = remember { mutableStateOf<Song?>(null) }
    val recommendation = app.homeRecommendation
    val pullRefreshState = rememberBrandPullRefreshState(maxOffset = with(LocalDensity.current) { 80.dp.toPx() })
    pullRefreshState.SyncRefreshing(recommendation.state.isActive)
    BoxWithConstraints(modifier = modifier) {
        val layout = LayoutDefaults.computeLayout(maxWidth.value)
        // Home's sub-tabs are the pages of one horizontal pager: the page a swipe settles on is selected
        // (not the page it starts on, which a link may have left behind), and the pager turns to the
        // sub-tab a link selects.
        val tabs = TabSelector.tabsFor(exploreEnabled = true)
        val tabPage = tabs.indexOf(TabSelector.resolveTab(app.navigationState.subTab, tabs))
        val tabPager = rememberPagerState(initialPage = tabPage) { tabs.size }
        LaunchedEffect(tabPager) { snapshotFlow { tabPager.settledPage }.drop(1).collect(SelectedItemCollector(tabs, app)) }
        LaunchedEffect(tabPage) { if (tabPager.settledPage != tabPage) tabPager.scrollToPage(tabPage) }
        HorizontalPager(state = tabPager, modifier = Modifier.fillMaxSize()) { page -> when (tabs[page]) {
            Category.Feed -> RecommendationPager(
                items = app.playlistStore.feedSongs,
                initialId = recommendation.state.selectedId,
                onUserSettled = { songId -> recommendation.settle(songId) },
                onUserInteraction = { onMenuVisibleChanged(false) },
                pullEnabled = true,
                refreshing = recommendation.state.isActive,
                onRefresh = recommendation::refresh,
                pullRefreshState = pullRefreshState,
                userScrollEnabled = !hidePipOnFullPlayer,
                modifier = Modifier.fillMaxSize(),
            ) { song ->
                AppRecommendationContent(app, song, song.title, null) {
                    lyricsSong.value = it
                    onOverlayActiveChanged(true)
                }.content()
            }

            Category.Explore -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(top = topInset.dp),
            ) {
                // Each section (title, then its row) shows once it has content; the hit songs always.
                val store = app.playlistStore
                val enabled = showMenu
                if (store.playlists.isNotEmpty()) {
                    item(key = "explore-playlists") { ExploreHeaderItem(layout)(this) }
                    item(key = "explore-playlists-row") { ExplorePanelItem(app, layout)(this) }
                }
                if (store.popularTemplates.isNotEmpty()) {
                    item(key = "explore-popular") { ExploreCountItem(layout, app)(this) }
                    item(key = "explore-popular-row") { ExploreFeaturedItem(app, layout, enabled)(this) }
                }
                if (store.tags.isNotEmpty()) {
                    item(key = "explore-tags") { ExploreTagsItem(layout, app)(this) }
                    item(key = "explore-sections") { ExploreListItem(app, layout, enabled)(this) }
                }
                item(key = "explore-hits") { ExploreEffectItem(enabled, layout, app)(this) }
                // The hit songs' categories, one tab each, above them.
                item(key = "explore-hits-tabs") {
                    LazyRow { items(store.categoryIds.size) { index -> ExploreTagItem(app)(this, index) } }
                }
                item(key = "explore-hits-songs") { ExploreContentItem(app, layout, enabled).renderItem(this) }
                if (footer != null) {
                    item(key = "explore-footer") { footer() }
                }
            }
        } }
        header?.invoke()
        lyricsSong.value?.let { song ->
            LyricsDetailContent(app, song) {
                lyricsSong.value = null
                onOverlayActiveChanged(false)
            }.content()
        }
    }
}
