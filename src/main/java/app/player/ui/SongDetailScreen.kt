/*
 * Shows a full-page detail view for the songs in the current playback queue: a pager of song
 * pages, a back button drawn on top and an optional details sheet. AppSongDetailScreen reads the
 * queue from dependencies.songDetail and syncs it through updateQueue in an effect. It hands the
 * resulting entries to RecommendationPager, whose settle, interaction and confirm callbacks report
 * back to songDetail. Each page combines the coordinator's queueFlow position, the shared content
 * prefetcher's snapshots and per-song counters into lyrics, actions and transport controls. The
 * one piece of local UI state is selectedSong: a page sets it and the details sheet clears it on
 * dismiss.
 */
package app.player.ui

import app.resources.DrawableIds
import app.resources.ResourceIds
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dialog.pageInteraction
import app.AppServices
import app.design.AppIcon
import app.design.IconType
import app.design.noRippleClickable
import app.home2.Song
import app.explore.RecommendationPager
import app.playback.LyricsState
import androidx.activity.compose.BackHandler
import app.playback2.TimedLyricSentence

/**
 * 歌曲详情：整页独立嵌入，不走 Dialog。
 */
@Composable
fun AppSongDetailScreen(
    dependencies: SongDetailDependencies,
    onBack: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // 输入被锁定时返回键交给播放协调器处理，否则退出页面
    val requestBack = {
        if (dependencies.playback.isAnimating) {
            // While the queue sheet is open, back closes it and the page stays open; a later back
            // press can then leave.
            dependencies.playbackCoordinator.hideQueue()
        } else {
            // This branch runs only when playback.isAnimating is false. The on-screen back button
            // passes onBack directly, so that path does not check isAnimating.
            onBack()
        }
    }
    // System back is intercepted only while enabled is true; otherwise it falls through to
    // whatever handler is registered beneath.
    BackHandler(enabled = enabled, onBack = requestBack)
    // This is read on every recomposition and used as an effect key. Because keys are compared
    // with equals, a list equal to the previous one does not restart the sync.
    val queueSongs = dependencies.songDetail.currentQueueSongs()
    // Re-runs updateQueue whenever the queue, current item, current song or queueSongs change; a new
    // change cancels a sync still in progress.
    LaunchedEffect(
        dependencies.playback.queue,
        dependencies.playback.startTime,
        dependencies.playback.pendingItem,
        queueSongs,
    ) {
        dependencies.songDetail.updateQueue(queueSongs)
    }
    // The effect runs after composition, so on the first frame these entries can still reflect
    // state from before updateQueue ran.
    val entries = dependencies.songDetail.state.entries
    // ordered and contentIds below are both mapped from entries, so they stay index-aligned for
    // the pager.
    val ordered = entries.map { it.song }
    // 队列为空时不渲染任何内容
    if (ordered.isEmpty()) return

    // This remember sits after the early return, so an empty queue removes it from composition,
    // and the selection starts again at null when songs return.
    var selectedSong by remember { mutableStateOf<Song?>(null) }
    // The empty click handler makes the whole box clickable without ripple, so taps on empty areas
    // are consumed here rather than reaching content underneath.
    Box(
        modifier = modifier.fillMaxSize().noRippleClickable(onClick = {}).pageInteraction()
            .testTag("song_detail_input_blocker"),
    ) {
        // The pager starts at the item whose id in contentIds matches songDetail.queueKey(). A
        // settled user swipe goes to seekToPage, any touch calls primeQueue, and each confirmed
        // page triggers refresh.
        RecommendationPager(
            items = ordered,
            initialId = dependencies.songDetail.queueKey(),
            onUserSettled = dependencies.songDetail::seekToPage,
            onUserInteraction = { dependencies.songDetail.primeQueue() },
            testTag = "song_detail_pager",
            contentIds = entries.map { it.queueKey() },
            onPageConfirmed = { dependencies.songDetail.refresh() },
            modifier = Modifier.fillMaxSize(),
            pageContent = { song ->
                AppSongDetailPage(
                    dependencies = dependencies,
                    song = song,
                    onOpenDetails = { selectedSong = song },
                    modifier = Modifier.fillMaxSize(),
                )
            },
        )
        // This is declared after the pager in the same Box, so it draws above the pages at the
        // top-start corner, below the status bar inset.
        SongDetailBackButton(
            onClick = onBack,
            modifier = Modifier
                .align(Alignment.TopStart)
                .windowInsetsPadding(WindowInsets.statusBars)
                .padding(start = 10.dp, top = 8.dp),
        )
        // The sheet exists only while selectedSong is non-null. A page's onOpenDetails sets it to
        // that page's song, and onDismiss resets it.
        selectedSong?.let { menuSong ->
            showSongDetailsSheet(
                songStateManager = dependencies.lyrics,
                song = menuSong,
                onDismiss = { selectedSong = null },
            )
        }
    }
}

/**
 * Builds one pager page for a song by taking each value from the first source that has it: the
 * prefetched snapshot, then dependency lookups or the lyrics cache, then the song's own fields.
 * Playback position only drives the lyrics when this song is the current one.
 */
@Composable
private fun AppSongDetailPage(
    dependencies: SongDetailDependencies,
    song: Song,
    onOpenDetails: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every page collects this flow, but only the current page feeds the value into the lyrics
    // state; others use 0.
    val positionMs by dependencies.playbackCoordinator.queueFlow.collectAsState()
    // Snapshots are keyed by song id, so a song with a null songId always gets null content.
    val skeletonState by AppServices.contentPrefetcher.stateFlow.collectAsState()
    val content = song.songId?.let { skeletonState.snapshots[it] }
    // Keyed on the id, so loading and the interaction summary are requested once per song id.
    LaunchedEffect(song.songId) {
        // With a null songId neither call runs. Otherwise the prefetcher receives a one-element
        // list for this song.
        song.songId?.let { AppServices.contentPrefetcher.prefetch(listOf(it)) }
        song.songId?.let(dependencies.ensureInteractionSummary)
    }
    // This is memoized on the timedLyrics list, so conversion reruns only when the snapshot
    // supplies a different list; no lyrics gives null.
    val sentences = remember(content?.timedLyrics) {
        content?.timedLyrics?.map {
            TimedLyricSentence(it.startMs, it.endMs, it.text)
        }
    }
    // filterTimeline reruns only when the sentences or the instrumental flag change, not on every
    // position tick.
    val presentation = remember(sentences, content?.instrumental) {
        PlaybackMath.filterTimeline(sentences, content?.instrumental)
    }
    val isCurrent = dependencies.playback.label == song.songId
    // 歌词优先取内容快照，其次缓存，最后取歌曲自带
    val lyricsText = content?.lyrics ?: dependencies.lyrics.getLyrics(song) ?: song.lyrics.joinToString("\n")
    // With an id, isLiked decides; without one, song.liked is used, with null counting as not
    // liked.
    val liked = song.songId?.let(dependencies.isLiked) ?: (song.liked == true)
    // A lookup result such as 1200L becomes 1200. If the id is null or the lookup returns null,
    // the song's own count is used; the next two lines follow the same rule.
    val likeCount = song.songId?.let { dependencies.likeCount(it) }?.toInt() ?: song.likeCount
    val commentCount = song.songId?.let { dependencies.commentCount(it) }?.toInt() ?: song.commentCount
    val shareCount = song.songId?.let { dependencies.shareCount(it) }?.toInt() ?: song.shareCount
    // A blank owner avatar falls through to the creator's avatar, and if both are blank or
    // missing, avatarUrl is null.
    val avatarUrl = song.ownerAvatarUrl?.takeUnless { it.isBlank() }
        ?: content?.creator?.avatarUrl?.takeUnless { it.isBlank() }
    // The creator id and nickname prefer the snapshot. Otherwise they fall back to song.userId and
    // the artist with one leading "@" removed, e.g. "@name" becomes "name".
    val contentUiState = remember(song, content, lyricsText, liked, likeCount, commentCount, shareCount, avatarUrl) {
        RecommendationContentUiState.fromSong(
            song,
            lyricsText,
            content?.creator?.userId ?: song.userId,
            content?.creator?.nickname ?: song.artist.removePrefix("@"),
            avatarUrl,
            liked,
            likeCount,
            commentCount,
            shareCount,
        )
    }
    // This is not remembered, so it is rebuilt on each recomposition as positionMs changes.
    // Non-current pages are built at position 0.
    val playbackLyrics = PlaybackMath.buildPlaybackState(
        presentation,
        if (isCurrent) positionMs else 0L,
        content?.instrumental == true,
    )
    // Order matters: any non-blank text gives Content. With no snapshot yet, the lyrics manager
    // reports the song's state. A snapshot that has no text gives Empty. An empty song.lyrics list
    // joins to "", which counts as blank.
    val lyricsState = if (!lyricsText.isNullOrBlank()) {
        LyricsState.Content
    } else if (content == null) {
        dependencies.lyrics.getSongState(song)
    } else {
        LyricsState.Empty
    }
    Box(
        modifier = modifier.fillMaxSize(),
    ) {
        // Every action here is a no-op for a song without an id.
        RecommendationHeroContent(
            contentUiState,
            RecommendationPlaybackUiState(playbackLyrics, isCurrent && dependencies.playback.isPlaying),
            Modifier.fillMaxSize(),
            actions = RecommendationContentActions(
                onLike = { song.songId?.let(dependencies.onLike) },
                onComments = { song.songId?.let(dependencies.onComments) },
                onShare = { song.songId?.let(dependencies.onShare) },
                onMore = { song.songId?.let(dependencies.onMore) },
                onLyrics = { song.songId?.let(dependencies.onLyrics) },
            ),
        )
        // The last slot holds the transport controls, and the lambda before it holds the playback
        // summary.
        RecommendationAnchoredBottomContent(
            contentUiState,
            RecommendationContentActions(
                onLike = { song.songId?.let(dependencies.onLike) },
                onComments = { song.songId?.let(dependencies.onComments) },
                onShare = { song.songId?.let(dependencies.onShare) },
                onMore = { song.songId?.let(dependencies.onMore) },
                onLyrics = { song.songId?.let(dependencies.onLyrics) },
            ),
            playbackLyrics,
            true,
            true,
            { song.songId?.let(dependencies.onLyrics) },
            0.dp,
            backgroundBrush,
            {
                // The summary gets coverSize (65dp) as its last argument when showsMinibar is
                // true, otherwise 0.dp.
                AppFeedPlaybackSummary(
                    FeedLyricsDetailDependencies(
                        playback = dependencies.playback,
                        lyrics = dependencies.lyrics,
                        playbackCoordinator = dependencies.playbackCoordinator,
                        onMakeSimilar = dependencies.onMakeSimilar,
                    ),
                    song,
                    lyricsText,
                    lyricsState,
                    Modifier.fillMaxWidth(),
                    onOpenDetails,
                    if (dependencies.showsMinibar) coverSize else 0.dp,
                )
            },
        ) {
            // Play state shows as playing only on the current page. The queue button calls
            // startAnimating, and requestBack then sees isAnimating and calls hideQueue instead of
            // leaving.
            SongDetailTransportControls(
                isPlaying = isCurrent && dependencies.playback.isPlaying,
                playMode = dependencies.playback.lastIndex,
                onPlayMode = dependencies.playbackCoordinator::cyclePlaybackMode,
                onPrevious = dependencies.playbackCoordinator::previous,
                onPlayPause = dependencies.playbackCoordinator::togglePlayPause,
                onNext = dependencies.playbackCoordinator::next,
                onQueue = dependencies.playbackCoordinator::startAnimating,
            )
        }
    }
}

/**
 * A 44dp button clipped to a circle, so its ripple is round. It takes its accessibility label from
 * the back string resource.
 */
@Composable
private fun SongDetailBackButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    val label = stringResource(ResourceIds.back)
    Box(
        modifier = modifier.size(44.dp).clip(CircleShape).clickable(
            role = Role.Button,
            onClick = onClick,
        ).semantics { contentDescription = label }.testTag("song_detail_back"),
        contentAlignment = Alignment.Center,
    ) { AppIcon(IconType.Back, 26.dp, tint = Color(0xFFE8E8E8)) }
}

/**
 * Bottom padding is the larger of 34dp and the navigation bar inset, e.g. a 48dp bar gives 48dp
 * and a 24dp gesture bar gives 34dp.
 */
@Composable
private fun SongDetailTransportControls(
    isPlaying: Boolean,
    playMode: Int,
    onPlayMode: () -> Unit,
    onPrevious: () -> Unit,
    onPlayPause: () -> Unit,
    onNext: () -> Unit,
    onQueue: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .padding(
                bottom = maxOf(
                    minBottomPadding,
                    WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding(),
                ),
            )
            .height(48.dp)
            .padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // playMode 1 and 2 select dedicated icons; any other value, including 0 or negative, uses
        // the default.
        SongDetailIcon(
            icon = when (playMode) {
                1 -> DrawableIds.loopModeOne
                2 -> DrawableIds.loopModeTwo
                else -> DrawableIds.loopModeDefault
            },
            size = 24.dp,
            contentDescription = stringResource(
                when (playMode) {
                    // This mapping must match the icon mapping above, or the announced mode
                    // differs from the drawn one.
                    1 -> ResourceIds.loopModeOne
                    2 -> ResourceIds.loopModeTwo
                    else -> ResourceIds.loopModeDefault
                },
            ),
            onClick = onPlayMode,
            testTag = "song_detail_play_mode",
        )
        SongDetailIcon(
            icon = DrawableIds.previous,
            size = 28.dp,
            contentDescription = stringResource(ResourceIds.previous),
            onClick = onPrevious,
            testTag = "song_detail_previous",
        )
        SongDetailIcon(
            icon = if (isPlaying) DrawableIds.pause else DrawableIds.play,
            size = 36.dp,
            contentDescription = stringResource(if (isPlaying) ResourceIds.pause else ResourceIds.play),
            onClick = onPlayPause,
            testTag = "song_detail_play_pause",
        )
        SongDetailIcon(
            icon = DrawableIds.next,
            size = 28.dp,
            contentDescription = stringResource(ResourceIds.next),
            onClick = onNext,
            testTag = "song_detail_next",
        )
        SongDetailIcon(
            icon = DrawableIds.queue,
            size = 24.dp,
            contentDescription = stringResource(ResourceIds.queue),
            onClick = onQueue,
            testTag = "song_detail_queue",
        )
    }
}

/**
 * Draws a 48dp touch box with the icon centered at the given size. The description lives on the
 * box and the image has none, so screen readers announce it once. The box is clickable only when
 * onClick is non-null.
 */
@Composable
private fun SongDetailIcon(
    icon: Int,
    size: Dp,
    contentDescription: String,
    onClick: (() -> Unit)?,
    testTag: String,
) {
    val baseModifier = Modifier.size(48.dp)
        .semantics {
            this.contentDescription = contentDescription
            if (onClick != null) role = Role.Button
        }
        .testTag(testTag)
    Box(
        modifier = if (onClick != null) {
            baseModifier.clickable(role = Role.Button, onClick = onClick)
        } else {
            baseModifier
        },
        contentAlignment = Alignment.Center,
    ) { Image(painter = painterResource(icon), contentDescription = null, modifier = Modifier.size(size)) }
}

/**
 * coverSize reaches the summary only when the minibar is shown; minBottomPadding is the floor for
 * the controls' bottom padding.
 */
private val coverSize = 65.dp
private val minBottomPadding = 34.dp

/**
 * The first stop is the same color at zero alpha, so the fade has no gray tint. Opacity climbs to
 * 0.95 by about 57% of the height and is solid at the bottom.
 */
private val backgroundBrush = Brush.verticalGradient(
    0f to Color(0x00161616),
    0.18804f to Color(0xFF161616).copy(alpha = 0.2f),
    0.32332f to Color(0xFF161616).copy(alpha = 0.6f),
    0.4261f to Color(0xFF161616).copy(alpha = 0.78f),
    0.50477f to Color(0xFF161616).copy(alpha = 0.9f),
    0.57152f to Color(0xFF161616).copy(alpha = 0.95f),
    1f to Color(0xFF161616),
)
