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
        if (dependencies.playback.isInputLocked()) {
            // While input is locked, back releases the coordinator and the page stays open; a
            // later back press can then leave.
            dependencies.playbackCoordinator.release()
        } else {
            onBack()
        }
    }
    BackHandler(enabled = enabled, onBack = requestBack)
    val queueSongs = dependencies.songDetail.queueSongs
    // Re-runs syncQueue whenever the queue, index, current song or queueSongs change; a new change
    // cancels a sync still in progress.
    LaunchedEffect(
        dependencies.playback.currentQueue,
        dependencies.playback.currentIndex,
        dependencies.playback.currentSong,
        queueSongs,
    ) {
        dependencies.songDetail.syncQueue(queueSongs)
    }
    val entries = dependencies.songDetail.state.value
    val ordered = entries.map { it.song }
    // 队列为空时不渲染任何内容
    if (ordered.isEmpty()) return

    // Declared after the empty-queue return, so if the queue empties this state leaves composition
    // and an open details sheet is not restored when songs come back.
    var selectedSong by remember { mutableStateOf<Song?>(null) }
    // The empty click handler and pageInteraction consume taps on the whole page so they do not
    // reach content beneath this embedded screen.
    Box(
        modifier = modifier.fillMaxSize().noRippleClickable(onClick = {}).pageInteraction()
            .testTag("song_detail_input_blocker"),
    ) {
        RecommendationPager(
            queueSongs = ordered,
            initialSongId = dependencies.songDetail.currentId,
            onSongPageSelected = dependencies.songDetail::settle,
            onScrollSessionStart = dependencies.songDetail::beginGesture,
            testTag = "song_detail_pager",
            entryItemKeys = entries.map { it.queueUid },
            onVerticalSessionEnd = dependencies.songDetail::endGesture,
            modifier = Modifier.fillMaxSize(),
            page = { song ->
                AppSongDetailPage(
                    dependencies = dependencies,
                    song = song,
                    onOpenDetails = { selectedSong = song },
                    modifier = Modifier.fillMaxSize(),
                )
            },
        )
        // This button always calls onBack; only the system back path checks the input lock.
        SongDetailBackButton(
            onClick = onBack,
            modifier = Modifier
                .align(Alignment.TopStart)
                .windowInsetsPadding(WindowInsets.statusBars)
                .padding(start = 10.dp, top = 8.dp),
        )
        selectedSong?.let { menuSong ->
            SongDetailsSheet(
                lyrics = dependencies.lyrics,
                song = menuSong,
                onDismiss = { selectedSong = null },
            )
        }
    }
}

@Composable
private fun AppSongDetailPage(
    dependencies: SongDetailDependencies,
    song: Song,
    onOpenDetails: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val positionMs by dependencies.playbackCoordinator.positionMs.collectAsState()
    val skeletonState by AppServices.audioEngine.state.collectAsState()
    // A song without an id never has a snapshot, so its content stays null.
    val content = song.id?.let { skeletonState.snapshots[it] }
    // Keyed on the id, so loading is requested once per song id. onSongShown still runs when the
    // id is null.
    LaunchedEffect(song.id) {
        song.id?.let { AppServices.audioEngine.load(listOf(it)) }
        dependencies.onSongShown(song)
    }
    // Keyed on the timed lyric list, so the mapping is not rebuilt on every position tick that
    // recomposes this page.
    val sentences = remember(content?.timedLyrics) {
        content?.timedLyrics?.map {
            TimedLyricSentence(it.startMs, it.endMs, it.text)
        }
    }
    val presentation = remember(sentences, content?.instrumental) {
        RecommendationLyricsPresentation.of(
            lines = sentences,
            instrumental = content?.instrumental,
        )
    }
    val isCurrent = dependencies.playback.currentSongId == song.id
    // 歌词优先取内容快照，其次缓存，最后取歌曲自带
    val lyricsText = content?.lyrics ?: dependencies.lyrics.cachedLyrics(song) ?: song.lyrics
    val liked = dependencies.isLiked(song)
    // The looked-up count is used when the song has an id and the lookup returns a value.
    // Otherwise the count stored on the song is used.
    val likeCount = song.id?.let { dependencies.likeCount(it) } ?: song.likeCount
    val commentCount = song.id?.let { dependencies.commentCount(it) } ?: song.commentCount
    val shareCount = dependencies.shareCount(song)
    // Blank URLs count as missing, so an empty song avatar falls back to the creator avatar.
    val avatarUrl = song.avatarUrl?.takeUnless { it.isBlank() }
        ?: content?.creator?.avatarUrl?.takeUnless { it.isBlank() }
    val contentUiState = remember(song, content, lyricsText, liked, likeCount, commentCount, shareCount, avatarUrl) {
        RecommendationContentUiState.from(
            song,
            lyricsText,
            content?.creator?.name ?: song.creatorName,
            content?.creator?.handle ?: song.creatorHandle.removePrefix("@"),
            avatarUrl,
            liked,
            likeCount,
            commentCount,
            shareCount,
        )
    }
    // Pages other than the current song resolve lyrics at 0 ms, so they show the opening lines
    // instead of following another song's position.
    val playbackLyrics = RecommendationLyricsPresentation.resolve(
        presentation,
        if (isCurrent) positionMs else 0L,
        content?.instrumental == true,
    )
    // Lyrics text wins; with no snapshot loaded yet the lyrics provider decides the state; a
    // loaded snapshot without text means Empty.
    val lyricsState = if (!lyricsText.isNullOrBlank()) {
        LyricsState.Content
    } else if (content == null) {
        dependencies.lyrics.lyricsState(song)
    } else {
        LyricsState.Empty
    }
    Box(
        modifier = modifier.fillMaxSize(),
    ) {
        RecommendationHeroContent(
            contentUiState,
            RecommendationPlaybackUiState(playbackLyrics, isCurrent && dependencies.playback.isPlaying),
            Modifier.fillMaxSize(),
            actions = RecommendationContentActions(
                onLike = { dependencies.onLike(song) },
                onComments = { dependencies.onComments(song) },
                onShare = { dependencies.onShare(song) },
                onMore = { dependencies.onMore(song) },
                onLyrics = { dependencies.onLyrics(song) },
            ),
        )
        RecommendationContent(
            contentUiState,
            RecommendationContentActions(
                onLike = { dependencies.onLike(song) },
                onComments = { dependencies.onComments(song) },
                onShare = { dependencies.onShare(song) },
                onMore = { dependencies.onMore(song) },
                onLyrics = { dependencies.onLyrics(song) },
            ),
            playbackLyrics,
            true,
            true,
            { dependencies.onLyrics(song) },
            0.dp,
            backgroundBrush,
            {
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
                    if (dependencies.showCover) coverSize else 0.dp,
                )
            },
        ) {
            SongDetailTransportControls(
                isPlaying = isCurrent && dependencies.playback.isPlaying,
                playMode = dependencies.playback.loopMode,
                onPlayMode = dependencies.playbackCoordinator::cycleLoop,
                onPrevious = dependencies.playbackCoordinator::previous,
                onPlayPause = dependencies.playbackCoordinator::togglePlay,
                onNext = dependencies.playbackCoordinator::next,
                onQueue = dependencies.playbackCoordinator::openQueue,
            )
        }
    }
}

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
    // Bottom padding is the larger of 34 dp and the navigation bar inset. A 48 dp inset gives 48
    // dp and a 24 dp inset gives 34 dp. The 48 dp height applies inside that padding.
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
        SongDetailIcon(
            icon = when (playMode) {
                1 -> DrawableIds.loopModeOne
                2 -> DrawableIds.loopModeTwo
                else -> DrawableIds.loopModeDefault
            },
            size = 24.dp,
            contentDescription = stringResource(
                when (playMode) {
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

@Composable
private fun SongDetailIcon(
    icon: Int,
    size: Dp,
    contentDescription: String,
    onClick: (() -> Unit)?,
    testTag: String,
) {
    // Every icon gets a 48 dp touch target whatever its drawn size. The Image has no description
    // because the Box carries it.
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

private val coverSize = 65.dp
private val minBottomPadding = 34.dp

/**
 * Fades from transparent at the top to opaque at the bottom. About halfway down (0.50477) the
 * alpha is 0.9.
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
