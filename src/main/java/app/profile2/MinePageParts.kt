package app.profile2

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.design.AppErrorState
import app.design.AppIcon
import app.design.BrandColors2
import app.design.IconType
import app.download.CoverPrefetcher
import app.download.ProfileTab
import app.image.ArtworkLoader
import app.image.CachedAsyncImage
import app.image.RemoteImage
import app.profile.MySong
import app.profile.isCompleted
import app.profile.ui.MineLoadingSkeleton
import app.resources.ResourceIds
import community.PlaylistSong
import dialog.LoadState
import kotlin.math.abs
import kotlin.math.roundToInt
import music.create.ResponseMappers
import music.create.TaskStatus

/** Height of the profile header (avatar and nickname) above the tab bar; the list reserves it. */
internal val avatarSize: Dp = 156.dp

/** Height of the tab bar that stays pinned above each tab's list. */
internal val backdropSize: Dp = 48.dp

/**
 * Lazy items each tab list holds before its first grid row: the header spacer, the pinned tab bar
 * spacer, the pull-refresh gap and the tab's status item.
 */
private const val LEADING_ITEMS = 4

private val palette = BrandColors2.DarkColors

/** A Works card with its position in the unsorted card list. */
internal data class GridItem(val song: GenerationTaskCardModel, val lazyIndex: Int)

/** Slot index of each identity that occurs once in the current tab's items. */
internal val localPageMap = compositionLocalOf<Map<String, Int>> { emptyMap() }

/**
 * The Works tab's cards, one per song of the user's works, in the store's order. A song made by a
 * held generation takes that generation's status and batch size; otherwise its own status counts.
 */
internal fun getVisualStateList(appShell: AppShell): List<GenerationTaskCardModel> {
    val store = appShell.userStore
    val generations = store.publishedItems.associateBy { it.generationId }
    val songsByGeneration = store.worksItems.filter { it.generationId != null }.groupBy { it.generationId }
    return store.worksItems.map { work ->
        val generation = work.generationId?.let { generations[it] }
        val siblings = work.generationId?.let { songsByGeneration[it] } ?: listOf(work)
        GenerationTaskCardModel(
            id = work.songId,
            songCount = generation?.effectiveBatchSize ?: siblings.size,
            createdAtMs = work.createTimeMs,
            songIds = siblings.mapTo(LinkedHashSet()) { it.songId },
            work = work,
            generation = generation,
            completedSongCount = siblings.count(::isCompleted),
            visualState = generation?.state ?: ResponseMappers.parseTaskStatus(work.status),
        )
    }
}

/** One grid cell of a tab: a song with its cover, and what a click on it does. */
private class TabCell(
    val id: String,
    val title: String,
    val image: RemoteImage?,
    val createdAtMs: Long?,
    val takenDown: Boolean,
    val onClick: (() -> Unit)?,
    /** A Works card whose generation failed says so in place of its title. */
    val failed: Boolean = false,
)

private fun MySong.toCell(appShell: AppShell, failed: Boolean = false): TabCell = TabCell(
    id = songId,
    title = title,
    image = RemoteImage.create("cover", songId, coverUrl),
    createdAtMs = createTimeMs,
    takenDown = takenDown,
    onClick = { appShell.playlistRouter.playWork(this, showPlayer = true) },
    failed = failed,
)

/**
 * Playlist-song cells; a click plays the tab's songs from the clicked one. Songs that cannot play
 * are not clickable.
 */
private fun List<PlaylistSong>.toCells(appShell: AppShell): List<TabCell> {
    val songs = toList()
    return songs.mapIndexed { index, song ->
        TabCell(
            id = song.songId,
            title = song.title,
            image = RemoteImage.create("cover", song.songId, song.coverUrl),
            createdAtMs = null,
            takenDown = song.isUnavailable,
            onClick = if (song.isPlayable) {
                {
                    val queue = songs.mapIndexed { i, item -> appShell.feedController.toFeedItem(item, i) }
                    appShell.playlistRepository.playSongs(queue, index)
                }
            } else {
                null
            },
        )
    }
}

/**
 * The cells of [tab] in display order, sorted by creation time as ProfileTabsContent's scroll
 * lookup sorts the Works cards: oldest first for CardOrder, newest first for DateDescending. Both
 * sorts are stable, so equal times keep the store's order.
 */
private fun tabCellsOf(appShell: AppShell, tab: ProfileTab, order: SortOrder): List<TabCell> {
    val store = appShell.userStore
    val cells = when (tab) {
        ProfileTab.Works -> getVisualStateList(appShell).map { card -> card.work.toCell(appShell, failed = card.visualState == TaskStatus.Failed) }
        ProfileTab.Published -> store.collectedItems.map { it.toCell(appShell) }
        ProfileTab.Collected -> store.likedItems.toCells(appShell)
        ProfileTab.Liked -> store.playlists.toCells(appShell)
    }
    // Playlist songs carry no creation time and keep the store's order.
    if (cells.any { it.createdAtMs == null }) return cells
    return when (order) {
        SortOrder.CardOrder -> cells.sortedBy { it.createdAtMs }
        SortOrder.DateDescending -> cells.sortedByDescending { it.createdAtMs }
    }
}

/**
 * The scroll items of [tab]: each cell's identity, the lazy index of its grid row, its cover and
 * its column. Rows follow the LEADING_ITEMS leading list items.
 */
internal fun tabItemsOf(appShell: AppShell, tab: ProfileTab, itemsPerRow: Int, order: SortOrder): List<MineScrollItem> =
    tabCellsOf(appShell, tab, order).mapIndexed { index, cell ->
        MineScrollItem(
            identity = cell.id,
            lazyIndex = LEADING_ITEMS + index / itemsPerRow,
            image = cell.image,
            column = index % itemsPerRow,
        )
    }

/**
 * The lazy index of the grid row that holds [songId] among [items], laid out [itemsPerRow] to a
 * row, or null when the song is absent. Playlist songs carry no creation time, so [order] leaves
 * them in their own order, as tabCellsOf does.
 */
internal fun findTabIndex(items: List<PlaylistSong>, songId: String, itemsPerRow: Int, order: SortOrder?): Int? {
    val position = items.indexOfFirst { it.songId == songId }
    if (position < 0) return null
    return LEADING_ITEMS + position / itemsPerRow.coerceAtLeast(1)
}

/** The cover prefetcher of one page; its image requests are loaded at the batch's cell size. */
@Composable
internal fun rememberCoverPrefetcher(): CoverPrefetcher {
    val context = LocalContext.current.applicationContext
    return remember(context) {
        CoverPrefetcher { batch ->
            val handles = batch.groupBy { it.pixels }.flatMap { (pixels, items) ->
                ArtworkLoader.loadImages(context, items.map { it.image }, widthPx = pixels)
            }
            val cancel: () -> Unit = { handles.forEach { it.cancel() } }
            cancel
        }
    }
}

/**
 * Prefetches the covers around the first visible row while [shouldGenerate] holds; otherwise, and
 * when the page leaves composition, every pending prefetch is cancelled.
 */
@Composable
internal fun showGenerationRows(
    cellInfos: List<MineScrollItem>,
    listState: LazyListState,
    spacing: Int,
    shouldGenerate: Boolean,
    prefetcher: CoverPrefetcher,
) {
    DisposableEffect(prefetcher) { DisposeHandle(prefetcher) }
    LaunchedEffect(cellInfos, spacing, shouldGenerate, prefetcher) {
        if (!shouldGenerate) {
            prefetcher.cancelAll()
            return@LaunchedEffect
        }
        val sorted = cellInfos.sortedBy { it.lazyIndex }
        snapshotFlow { listState.firstVisibleItemIndex }
            .collect(ScrollIndexEmitter(prefetcher, sorted, sorted, spacing))
    }
}

/** Room at the list's end for the bottom bar and the minibar above it, plus [extra]. */
internal fun Modifier.playlistBottomPadding(extra: Dp?): Modifier =
    this.height(bottomBarHeight + compactBarHeight + (extra ?: 0.dp))

/**
 * Adds [tab]'s items after the header items: the pull-refresh gap (its height read from
 * [refreshOffset] each time it draws), the tab's status, then the grid rows.
 */
internal fun addTabItems(
    scope: LazyListScope,
    appShell: AppShell,
    tab: ProfileTab,
    isVisibleTab: Boolean,
    sortModeChoice: SortOrder,
    itemsPerRow: Int,
    topInset: Float,
    horizontalPadding: Float,
    refreshOffset: () -> Float,
) {
    val cells = tabCellsOf(appShell, tab, sortModeChoice)
    scope.item(key = "mine-refresh-gap") {
        val gap = with(LocalDensity.current) { refreshOffset().coerceAtLeast(0f).toDp() }
        Spacer(modifier = Modifier.fillMaxWidth().height(gap))
    }
    scope.item(key = "mine-status") {
        // Once the tab holds cells, the status item stays in the list but is empty.
        if (cells.isEmpty()) {
            TabStatus(appShell, tab, isVisibleTab, itemsPerRow, topInset)
        }
    }
    val rows = cells.chunked(itemsPerRow.coerceAtLeast(1))
    rows.forEachIndexed { row, rowCells ->
        scope.item(key = "mine-row-$row") {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = horizontalPadding.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                rowCells.forEach { cell -> TabCellView(cell, Modifier.weight(1f)) }
                repeat(itemsPerRow - rowCells.size) { Spacer(modifier = Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
private fun TabStatus(appShell: AppShell, tab: ProfileTab, isVisibleTab: Boolean, itemsPerRow: Int, topInset: Float) {
    val store = appShell.userStore
    val status = when (tab) {
        ProfileTab.Works -> store.worksStatus
        ProfileTab.Published -> store.publishedStatus
        ProfileTab.Collected -> store.collectedStatus
        ProfileTab.Liked -> store.likedStatus
    }
    // The status fills what the screen shows below the header and the tab bar.
    val minHeight = (topInset.dp - avatarSize - backdropSize).coerceAtLeast(0.dp)
    Box(
        modifier = Modifier.fillMaxWidth().heightIn(min = minHeight),
        contentAlignment = Alignment.TopCenter,
    ) {
        when (status) {
            LoadState.Loading -> MineLoadingSkeleton(pageSize = itemsPerRow, isVisible = isVisibleTab)
            LoadState.Content -> Unit
            LoadState.Empty -> when (tab) {
                ProfileTab.Works -> ProfileScreenLambdas.noteLambda()
                ProfileTab.Published -> ProfileScreenLambdas.captionLambda()
                ProfileTab.Collected -> ProfileScreenLambdas.infoTextLambda()
                ProfileTab.Liked -> ProfileScreenLambdas.dividerLambda()
            }
            LoadState.NetworkError, LoadState.Error -> AppErrorState(
                onRetry = { appShell.profileEditor.reloadCurrentTab() },
                modifier = Modifier.fillMaxWidth().heightIn(min = minHeight),
            )
        }
    }
}

@Composable
private fun TabCellView(cell: TabCell, modifier: Modifier) {
    Column(
        modifier = modifier
            .testTag("mine_cell_${cell.id}")
            .then(if (cell.onClick != null) Modifier.clickable(onClick = cell.onClick) else Modifier),
    ) {
        CachedAsyncImage(
            image = cell.image,
            contentDescription = cell.title,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(RoundedCornerShape(8.dp)),
            contentScale = ContentScale.Crop,
        )
        Text(
            text = if (cell.failed) stringResource(ResourceIds.generationFailed) else cell.title,
            color = if (cell.takenDown) palette.textFaint else palette.textPrimary,
            fontSize = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 4.dp, bottom = 6.dp),
        )
    }
}

/** The profile header: the user's avatar and nickname. */
@Composable
internal fun ProfileSection(appShell: AppShell) {
    val store = appShell.userStore
    Row(
        modifier = Modifier.fillMaxWidth().fillMaxHeight().testTag("mine_profile_section"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CachedAsyncImage(
            image = RemoteImage.create("avatar", store.avatarUrl.orEmpty(), store.avatarUrl),
            contentDescription = store.nickname,
            modifier = Modifier.size(72.dp).clip(CircleShape).background(palette.overlayMedium),
            contentScale = ContentScale.Crop,
        )
        Text(
            text = store.nickname.orEmpty(),
            color = palette.textPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(start = 16.dp).weight(1f),
        )
    }
}

private fun tabLabelRes(tab: ProfileTab): Int = when (tab) {
    ProfileTab.Works -> ResourceIds.my_works
    ProfileTab.Published -> ResourceIds.mine_tab_published
    ProfileTab.Collected -> ResourceIds.favorite
    ProfileTab.Liked -> ResourceIds.like
}

/**
 * The tab bar below the header. A label is fully lit at the pager position of its tab and dims
 * over one page of distance. On the Works and Published tabs "manage" opens the tab's batch
 * management ([onManage]). A tap on the sort icon toggles the order; a long press goes back to
 * the cards' own order.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ProfileLayout(
    activeTabProgress: Float,
    sortOrder: SortOrder,
    onKeyTabClick: (ProfileTab) -> Unit,
    onSortToggle: () -> Unit,
    onAction: (SortOrder) -> Unit,
    onManage: (ProfileTab) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(backdropSize)
            .background(palette.cardBase)
            .padding(horizontal = 16.dp)
            .testTag("mine_tab_bar"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        ProfileTabs.forEachIndexed { index, tab ->
            val nearness = 1f - abs(index - activeTabProgress).coerceAtMost(1f)
            Text(
                text = stringResource(tabLabelRes(tab)),
                color = lerp(palette.textMuted, palette.textPrimary, nearness),
                fontSize = 15.sp,
                fontWeight = if (nearness > 0.5f) FontWeight.SemiBold else FontWeight.Normal,
                modifier = Modifier
                    .testTag("mine_tab_${tab.name.lowercase()}")
                    .clickable { onKeyTabClick(tab) },
            )
        }
        Spacer(modifier = Modifier.weight(1f))
        val shownTab = ProfileTabs[activeTabProgress.roundToInt()]
        if (shownTab == ProfileTab.Works || shownTab == ProfileTab.Published) {
            Text(
                text = stringResource(ResourceIds.mine_batch_manage),
                color = palette.textPrimary,
                fontSize = 14.sp,
                modifier = Modifier.testTag("mine_batch_manage").clickable { onManage(shownTab) },
            )
        }
        AppIcon(
            type = IconType.Down,
            size = 20.dp,
            active = sortOrder == SortOrder.DateDescending,
            modifier = Modifier
                .testTag("mine_sort_toggle")
                .combinedClickable(
                    onClick = onSortToggle,
                    onLongClick = { onAction(SortOrder.CardOrder) },
                ),
        )
    }
}

/**
 * One generation task as a full-width row: the song's cover and its title (or the generation's
 * prompt when the song has none). A click opens the task's detail at this
 * song; a row without a generation does nothing.
 */
@Composable
internal fun mineRow(appShell: AppShell, task: GenerationTaskUi, modifier: Modifier = Modifier) {
    val generation = task.generation
    val song = task.song
    Row(
        modifier = modifier
            .testTag("mine_generation_${task.key}")
            .then(
                if (generation != null) {
                    Modifier.clickable { appShell.playlistRouter.openGenerationDetail(generation, song?.bizId) }
                } else {
                    Modifier
                },
            )
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CachedAsyncImage(
            image = song?.let { RemoteImage.create("cover", it.bizId, it.coverUrl) },
            contentDescription = song?.title,
            modifier = Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)),
            contentScale = ContentScale.Crop,
        )
        Column(modifier = Modifier.padding(start = 12.dp).weight(1f)) {
            Text(
                text = song?.title?.takeIf { it.isNotBlank() } ?: generation?.prompt.orEmpty(),
                color = palette.textPrimary,
                fontSize = 15.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
