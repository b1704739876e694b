/*
 * Renders a recommendation playlist screen: a hero with artwork, title and subtitle, a sticky
 * "play all" row, a song list that changes with the load phase, and a fixed toolbar drawn over the
 * list. RecommendationPlaylistScreen measures the available width to get the hero height, and
 * RecommendationPlaylistContent holds the scroll and pull-refresh state for everything below it.
 * The scroll position gives a header offset, which sets the collapse fraction used by both the
 * sticky row background and the fixed toolbar background. The hero reports where its title sits so
 * the toolbar knows when to show a compact title. Every user action goes out through the
 * callbacks.
 */
package app.community.comments

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import community.PlaylistSong
import app.comments.PlaylistContent
import app.design.AppIcon
import app.design.BrandColors2
import app.design.HomeSection
import app.design.IconType
import app.design.PullRefreshNestedScroll
import app.design.noRippleClickable
import app.design.rememberBrandPullRefreshState
import app.image.CachedAsyncImage as CachedAsyncImageNamed
import app.list.ListUiState
import app.list.LoadState
import app.list.PlaylistChoice
import app.playback.PlayingIndicator
import app.resources.ResourceIds
import dialog.findItemIndex
import dialog.markInteractive as interactionTarget
import dialog.topInset as withTopInset

/**
 * sourceTag is the same BrandColors2 object that accentColor reads from. It is used here only to
 * colour the loading spinner.
 */
private val sourceTag = BrandColors2

private val accentColor = BrandColors2.primary
private val fallbackColor = Color(0xFF121212)
private val subtitleColor = Color(0xFFE8E8E8)
internal val dimWhiteColor = Color.White.copy(alpha = 0.5f)
private val faintWhiteColor = Color.White.copy(alpha = 0.2f)
private val headerHeight = 160.dp
private val titleBottomPadding = 24.5.dp
private val toolbarHeight = 44.dp
private val playAllHeight = 50.dp
private val playButtonSize = 40.dp
private val collapseThreshold = 48.dp
internal val listItemSpacing = 12.dp
private val artworkSize = 56.dp
internal val songRowSpacing = 12.dp
private val horizontalPadding = 16.dp
private val rowEndPadding = 2.dp

// Maps a list item key to its position: hero is 0, play-all is 1, the gap is 2 and songs follow.
private fun indexOfKey(listState: ListUiState, key: String): Int {
    // These keys match the testTags on the hero, the play-all row and the song rows, not the
    // LazyColumn item keys. For example, "recommendation_playlist_song_4" maps to 3 + 4 = 7 when
    // items has at least five entries. Out-of-range numbers, other text and
    // "recommendation_playlist_song_more_4" (whose remainder "more_4" is not an int) all return
    // -1.
    return when (key) {
        "playlist-top" -> 0
        "recommendation_playlist_play_all" -> 1
        else -> 3 + (key
            .takeIf { it.startsWith("recommendation_playlist_song_") }
            ?.removePrefix("recommendation_playlist_song_")
            ?.toIntOrNull()
            ?.takeIf { it in listState.items.indices } ?: return -1)
    }
}

/**
 * The 180dp height must stay equal to the Loading branch of listContentHeight, or the tail spacer
 * will be sized wrongly.
 */
@Composable
private fun songListPlaceholder() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(180.dp),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(color = sourceTag.primary)
    }
}

/**
 * An empty 116dp box. Its height matches the fallback branch of listContentHeight.
 */
@Composable
private fun songListEmpty() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(116.dp),
    )
}

/**
 * The same 116dp box as the empty state, but tapping anywhere in it calls onRetry. It is used both
 * for a failed first load and for a failed load-more.
 */
@Composable
private fun songListError(onRetry: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(116.dp)
            .noRippleClickable(onClick = onRetry),
    )
}

/**
 * Public entry point. The hero height comes from the measured width, so a 360dp-wide screen gives
 * 360 / 1.875 = 192dp.
 */
@Composable
internal fun RecommendationPlaylistScreen(
    header: PlaylistContent,
    list: ListUiState,
    isCompact: Boolean,
    currentSongId: String?,
    isPlaying: Boolean,
    onBack: () -> Unit,
    onPlayAll: () -> Unit,
    onSong: (Int) -> Unit,
    onMore: (PlaylistSong, Int) -> Unit,
    onRetry: () -> Unit,
    onRetryLoadMore: () -> Unit,
    onPreload: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        RecommendationPlaylistContent(
            header = header,
            listState = list,
            isCompact = isCompact,
            currentSongId = currentSongId,
            isPlaying = isPlaying,
            onBack = onBack,
            onPlayAll = onPlayAll,
            onSong = onSong,
            onMore = onMore,
            onRetry = onRetry,
            onRetryLoadMore = onRetryLoadMore,
            onPreload = onPreload,
            heroHeight = maxWidth / 1.875f,
        )
    }
}

/**
 * Owns the LazyListState and the pull-refresh state. Every header value below is recomputed on
 * each recomposition from those two and the window insets.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun RecommendationPlaylistContent(
    header: PlaylistContent,
    listState: ListUiState,
    isCompact: Boolean,
    currentSongId: String?,
    isPlaying: Boolean,
    onBack: () -> Unit,
    onPlayAll: () -> Unit,
    onSong: (Int) -> Unit,
    onMore: (PlaylistSong, Int) -> Unit,
    onRetry: () -> Unit,
    onRetryLoadMore: () -> Unit,
    onPreload: (Int) -> Unit,
    heroHeight: Dp,
) {
    // A null section means the slot is not recognised. In that case the screen falls back to the
    // flat fallbackColor, no backdrop and the raw header text.
    val section = HomeSection.resolve(header.sourceSlotId, header.title)
    val backgroundBrush = buildBackgroundBrush(section)
    val backgroundColor = section?.backgroundColor ?: fallbackColor
    val listScrollState = rememberLazyListState()
    val density = LocalDensity.current
    // Despite its name, this holds headerHeight (160dp) in pixels, not the status bar. It is
    // passed as both pull-refresh thresholds.
    val statusBarHeight = with(density) { headerHeight.toPx() }
    val pullRefreshState = rememberBrandPullRefreshState(statusBarHeight, statusBarHeight + 1f)
    // Pull-to-refresh may take the scroll only while the list is at its very top. Any scroll
    // offset hands the gesture back to the list.
    pullRefreshState.isScrollActive =
        listScrollState.firstVisibleItemIndex == 0 && listScrollState.firstVisibleItemScrollOffset == 0
    // The refresh callback is empty, so pulling only stretches the hero and backdrop.
    val pullRefreshConnection = remember(pullRefreshState) { PullRefreshNestedScroll(pullRefreshState) { } }
    val pullRefreshOffsetDp = with(density) { pullRefreshState.offset.toDp() }
    val statusBarHeightPx = WindowInsets.statusBars.getTop(density)
    val toolbarHeightPx = with(density) { toolbarHeight.roundToPx() }
    // The toolbar area covers the status bar plus the toolbar. For example, a 48px status bar plus
    // 44dp at density 2 (88px) gives 136px.
    val headerOffsetHeightPx = (statusBarHeightPx + toolbarHeightPx).toFloat()
    // The vertical centre of the toolbar in window pixels. The hero compares its title centre with
    // this value.
    val playAllHeaderCenterPx = statusBarHeightPx + toolbarHeightPx / 2f
    val heroHeightPx = with(density) { heroHeight.roundToPx() }
    // How far the header can collapse: the hero height minus the toolbar area, never below 0. A
    // 192dp hero at density 2 gives 384 - 136 = 248px.
    val headerMaxHeightPx = (heroHeightPx - headerOffsetHeightPx).coerceAtLeast(0f)
    val contentTopPadding = with(density) { headerMaxHeightPx.toDp() }
    // Kept per playlist slot, so a new slot starts with the compact title hidden.
    val compactTitleVisible = remember(header.sourceSlotId) { mutableStateOf(false) }
    // derivedStateOf reads the scroll position inside its block, so the offset updates while
    // scrolling without new remember keys.
    val headerOffsetState = remember(listScrollState, density, heroHeight, pullRefreshOffsetDp) {
        derivedStateOf {
            computeHeaderOffset(listScrollState, density, heroHeight, pullRefreshOffsetDp)
        }
    }
    // For example, 48dp is 96px at density 2, under the 248px cap. The floor of 1px keeps the
    // division on the next line from being by zero.
    val collapsePx = with(density) { collapseThreshold.toPx() }.coerceAtMost(headerMaxHeightPx).coerceAtLeast(1f)
    // A value of 0 means a transparent header and 1 means opaque. With a 384px offset at rest: 1 -
    // (384 - 136) / 96 < 0, so 0. At 184px: 1 - 48 / 96 = 0.5. At 136px or less it is 1.
    val collapseFraction = (1f - (headerOffsetState.value - headerOffsetHeightPx) / collapsePx).coerceIn(0f, 1f)
    // The toolbar background is never shorter than the toolbar area, even after the hero has
    // scrolled away and the offset drops to 0.
    val visibleHeaderHeight = with(density) { headerOffsetState.value.coerceAtLeast(headerOffsetHeightPx).toDp() }

    // When the slot changes, hide the compact title, undo any pull and jump back to the hero.
    LaunchedEffect(header.sourceSlotId) {
        compactTitleVisible.value = false
        pullRefreshState.reset()
        listScrollState.scrollToItem(0)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundBrush)
            .testTag("recommendation_playlist_screen"),
        contentAlignment = Alignment.TopStart,
    ) {
        // Drawn first, so the list and its transparent hero item scroll over the artwork.
        RecommendationArtworkBackdrop(section = section, heroHeight = heroHeight, pullOffset = pullRefreshOffsetDp)
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            val scrollBottomPadding = if (isCompact) 92.dp else 16.dp
            // An estimate of the song-list height for each phase, using the same heights as the
            // placeholder boxes and the rows.
            val listContentHeight = when (listState.phase) {
                LoadState.Loading -> 180.dp
                LoadState.Ready -> (artworkSize + songRowSpacing) * listState.items.size
                else -> 116.dp
            }
            // Tail space so the list can scroll far enough to collapse the header even when it is
            // short. Example: 700 + 124 - 192 - 50 - 16 - 204 (three rows of 68dp) - 16 = 346dp. A
            // long list drops this to 0.
            val scrollSpacerHeight = (maxHeight + contentTopPadding - heroHeight - playAllHeight - 16.dp - listContentHeight - scrollBottomPadding).coerceAtLeast(0.dp)

            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .nestedScroll(pullRefreshConnection)
                    .testTag("recommendation_playlist_list")
                    .withTopInset(headerOffsetHeightPx)
                    .findItemIndex { key -> indexOfKey(listState, key) },
                state = listScrollState,
                contentPadding = PaddingValues(bottom = scrollBottomPadding),
            ) {
                // The hero item is transparent, so the backdrop shows through it. Its callback
                // shows the compact title once the big title's centre rises above the toolbar
                // centre.
                item(key = "recommendation-hero") {
                    RecommendationHero(
                        header = header,
                        section = section,
                        heroHeight = heroHeight,
                        pullOffset = pullRefreshOffsetDp,
                    ) { titleCenterY ->
                        compactTitleVisible.value = titleCenterY < playAllHeaderCenterPx
                    }
                }
                stickyHeader(key = "recommendation-play-all") {
                    // Pinned once the hero bottom reaches the toolbar area. This includes the case
                    // where the hero has left the list and the offset is 0, and then the row gets
                    // a solid background.
                    val pinned = headerOffsetState.value <= headerOffsetHeightPx
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(if (pinned) backgroundColor else backgroundColor.copy(alpha = collapseFraction)),
                    ) {
                        RecommendationPlayAll(onPlayAll)
                    }
                }
                // Index 2 in indexOfKey's numbering. Songs start right after it.
                item(key = "recommendation-song-list-gap") { Spacer(Modifier.height(listItemSpacing)) }
                // Each phase except Ready adds exactly one status item. Ready adds the rows and
                // may add a load-more error item.
                when (listState.phase) {
                    LoadState.Loading -> item(key = "recommendation-loading") { songListPlaceholder() }
                    LoadState.Empty -> item(key = "recommendation-empty") { songListEmpty() }
                    is LoadState.Error, is LoadState.NetworkError ->
                        item(key = "recommendation-error") { songListError(onRetry) }

                    LoadState.Ready -> {
                        // Items that are not PlaylistSong are dropped, and index counts positions
                        // in this filtered list. Song ids must be unique because they are the lazy
                        // item keys.
                        val songs = listState.items.filterIsInstance<PlaylistSong>()
                        itemsIndexed(songs, key = { _, song -> song.songId }) { index, song ->
                            LaunchedEffect(index) { onPreload(index) }
                            RecommendationSongRow(
                                song = song,
                                isCurrent = song.songId == currentSongId,
                                isPlaying = isPlaying,
                                index = index,
                                onSong = onSong,
                                onMore = onMore,
                            )
                        }
                        // A failed page load adds a retry box after the last song, wired to
                        // onRetryLoadMore rather than onRetry.
                        if (listState.loadMore is PlaylistChoice.Error) {
                            item(key = "recommendation-load-more-error") { songListError(onRetryLoadMore) }
                        }
                    }
                }
                // Always the last item, after any status or error item.
                item(key = "recommendation-compact-scroll-tail") { Spacer(Modifier.height(scrollSpacerHeight)) }
            }
        }
        // Drawn after the list, so the toolbar and its fading background sit on top of the
        // scrolling content.
        RecommendationFixedHeader(
            header = header,
            backgroundColor = backgroundColor,
            collapseFraction = collapseFraction,
            headerHeight = visibleHeaderHeight,
            showCompactTitle = compactTitleVisible.value,
            onBack = onBack,
        )
    }
}

/**
 * Draws nothing for an unknown section.
 */
@Composable
private fun RecommendationArtworkBackdrop(
    section: HomeSection?,
    heroHeight: Dp,
    pullOffset: Dp,
) {
    if (section == null) {
        return
    }
    // Pulling scales the artwork up in step with the pull. A 48dp pull on a 192dp hero gives 1 +
    // 48 / 192 = 1.25. The 1dp floor keeps the division away from zero.
    val scale = 1f + pullOffset.value / heroHeight.coerceAtLeast(1.dp).value
    // The box grows with the pull and clips, so the scaled image fills the stretch without
    // covering the content below.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(heroHeight + pullOffset)
            .clipToBounds()
            .testTag("recommendation_playlist_backdrop"),
        contentAlignment = Alignment.TopStart,
    ) {
        Image(
            painter = painterResource(section.iconRes),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .height(heroHeight)
                .graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                    // Anchored at the top centre, so the image grows downward and outward evenly.
                    transformOrigin = TransformOrigin(0.5f, 0f)
                },
            contentScale = ContentScale.Fit,
        )
    }
}

/**
 * Returns how far below the list top the hero's bottom edge sits, in pixels. A 192dp hero at
 * density 2 with no pull, scrolled 100px, gives 384 - 100 = 284. Once the hero is no longer the
 * first visible item the result is 0.
 */
private fun computeHeaderOffset(
    listState: LazyListState,
    density: Density,
    heroHeight: Dp,
    pullOffset: Dp,
): Float {
    return when {
        listState.firstVisibleItemIndex == 0 -> {
            val heroScrolled = listState.firstVisibleItemScrollOffset
            val heroPx = with(density) { (heroHeight + pullOffset).roundToPx() }
            heroPx.toFloat() - heroScrolled
        }
        else -> 0f
    }
}

/**
 * The box grows with the pull while its title stays aligned to the bottom, so a pull pushes the
 * text down with the stretch.
 */
@Composable
internal fun RecommendationHero(
    header: PlaylistContent,
    section: HomeSection?,
    heroHeight: Dp,
    pullOffset: Dp,
    onTitleCenterChanged: (Float) -> Unit,
) {
    // A known section uses its localised subtitle. Otherwise the header's own subtitle is trimmed.
    val subtitle = section?.let { stringResource(it.subtitleRes) } ?: header.sub.trim()
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(heroHeight + pullOffset)
            .testTag("playlist-top")
            .interactionTarget(),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(horizontal = 28.dp)
                .padding(bottom = titleBottomPadding),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = header.recommendationDisplayTitle(),
                modifier = Modifier
                    .testTag("recommendation_playlist_title")
                    .onGloballyPositioned { coordinates ->
                        // Reports the vertical centre of the title in window coordinates.
                        onTitleCenterChanged(coordinates.positionInWindow().y + coordinates.size.height / 2f)
                    },
                color = Color.White,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = subtitle,
                modifier = Modifier.testTag("recommendation_playlist_subtitle"),
                color = subtitleColor,
                fontSize = 14.sp,
                lineHeight = 16.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Two layers: a background of the given height whose alpha is the collapse fraction, and a toolbar
 * placed under the status bar inset.
 */
@Composable
private fun RecommendationFixedHeader(
    header: PlaylistContent,
    backgroundColor: Color,
    collapseFraction: Float,
    headerHeight: Dp,
    showCompactTitle: Boolean,
    onBack: () -> Unit,
) {
    Box(Modifier.fillMaxWidth()) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(headerHeight)
                .background(backgroundColor.copy(alpha = collapseFraction)),
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.statusBars)
                .height(toolbarHeight),
            contentAlignment = Alignment.TopStart,
        ) {
            Box(
                modifier = Modifier
                    .padding(start = 14.dp)
                    .size(44.dp)
                    .clip(CircleShape)
                    .noRippleClickable(onClick = onBack)
                    .testTag("recommendation_playlist_back"),
                contentAlignment = Alignment.Center,
            ) {
                AppIcon(IconType.Back, 26.dp, tint = Color.White)
            }
            // Fades in over 180ms and out over 120ms.
            AnimatedVisibility(
                visible = showCompactTitle,
                modifier = Modifier.align(Alignment.Center),
                enter = fadeIn(animationSpec = tween(180)),
                exit = fadeOut(animationSpec = tween(120)),
            ) {
                // The 64dp side padding clears the back button, which ends at 14 + 44 = 58dp from
                // the start edge.
                Text(
                    text = header.recommendationDisplayTitle(),
                    modifier = Modifier
                        .padding(horizontal = 64.dp)
                        .testTag("recommendation_playlist_compact_title"),
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

@Composable
internal fun RecommendationPlayAll(onPlayAll: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .height(playAllHeight)
            .noRippleClickable(onClick = onPlayAll)
            .testTag("recommendation_playlist_play_all")
            .interactionTarget(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(playAllHeight),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .size(playButtonSize)
                    .clip(CircleShape)
                    .background(accentColor),
                contentAlignment = Alignment.Center,
            ) {
                AppIcon(IconType.Play, 20.dp, tint = Color.White)
            }
        }
        Text(
            text = stringResource(ResourceIds.playAll),
            color = subtitleColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Two separate flags control the row. isPlayable decides whether tapping it calls onSong, and
 * isUnavailable dims the title and hides the more button. A row can be unplayable and still show
 * the more button.
 */
@Composable
internal fun RecommendationSongRow(
    song: PlaylistSong,
    isCurrent: Boolean,
    isPlaying: Boolean,
    index: Int,
    onSong: (Int) -> Unit,
    onMore: (PlaylistSong, Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val clickModifier = if (song.isPlayable) {
        Modifier.noRippleClickable(onClick = { onSong(index) })
    } else {
        Modifier
    }
    // The testTag with the index matches the song keys that indexOfKey parses.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = horizontalPadding, end = rowEndPadding)
            .then(clickModifier)
            .testTag("recommendation_playlist_song_$index"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(artworkSize)
                .clip(RoundedCornerShape(4.dp)),
        ) {
            CachedAsyncImageNamed(
                song.coverUrl,
                "cover",
                song.songId,
                null,
                Modifier
                    .size(artworkSize)
                    .clip(RoundedCornerShape(4.dp)),
                ContentScale.Crop,
                Color(0xFF27272A),
            )
            // The current song gets an overlay on its cover. Its label resource is chosen by
            // isPlaying.
            if (isCurrent) {
                PlayingIndicator(stringResource(if (isPlaying) ResourceIds.W0 else ResourceIds.X0), isPlaying = isPlaying)
            }
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(1.5.dp),
        ) {
            Text(
                text = song.title,
                color = if (isCurrent) {
                    Color(0xFFFE6849)
                } else {
                    Color.White.copy(alpha = if (song.isUnavailable) 0.55f else 1f)
                },
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            RecommendationSongMetadata(song.artist, song.playCount)
        }
        if (!song.isUnavailable) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .noRippleClickable(onClick = { onMore(song, index) })
                    .testTag("recommendation_playlist_song_more_$index"),
                contentAlignment = Alignment.Center,
            ) {
                AppIcon(IconType.MoreVertical, 16.dp, tint = Color.White)
            }
        }
    }
}

@Composable
private fun RecommendationSongMetadata(artist: String, playCount: Int) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = artist,
            color = dimWhiteColor,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Box(
            modifier = Modifier
                .size(0.5.dp, 10.dp)
                .background(faintWhiteColor),
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppIcon(IconType.Play, 12.dp, tint = dimWhiteColor)
            Text(
                text = playCount.coerceAtLeast(0).toString(),
                color = dimWhiteColor,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * A known section uses its localised title. Otherwise the first lowercase letter of each
 * space-separated word is capitalised, so "daily mix for you" becomes "Daily Mix For You".
 * Repeated spaces survive as empty words, and words that start with any other character are left
 * as they are.
 */
@Composable
private fun PlaylistContent.recommendationDisplayTitle(): String {
    return HomeSection.resolve(sourceSlotId, title)
        ?.let { stringResource(it.titleRes) } ?: title.split(' ').joinToString(" ") { word ->
        word.replaceFirstChar { char ->
            if (char.isLowerCase()) {
                char.titlecase()
            } else {
                char.toString()
            }
        }
    }
}

/**
 * With no section the brush is a flat fallback fill. Otherwise it blends from the section
 * background to its accent and ends at fallbackColor at the bottom.
 */
private fun buildBackgroundBrush(section: HomeSection?): Brush {
    if (section == null) return Brush.verticalGradient(listOf(fallbackColor, fallbackColor))
    return Brush.verticalGradient(
        0.2478f to section.backgroundColor,
        0.6239f to section.accentColor,
        1f to fallbackColor,
    )
}
