package app.profile.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import app.design.AppIcon
import app.design.IconType
import app.design.noRippleClickable
import app.image.ArtworkPlaceholder
import app.image.CachedAsyncImage
import app.profile.CreationResultSong
import app.profile.PlaybackAction
import app.profile.PlayerViewModel
import app.resources.ResourceIds
import music.create.GenerationSongStatus

private val screenBackground = Color(0xFF121212)
private val primaryTextColor = Color(0xFFE8E8E8)
private val secondaryTextColor = Color(0xFF7D7D7D)
private val chipColor = Color(0xFF242424)
private val accentColor = Color(0xFFFE6849)

/**
 * The creation result: the outputs of one generation, the selected output's cover, title and
 * player, and its actions (edit again or recreate, publish, share, and the more sheet with
 * download, dislike, unpublish, regenerate, rename and delete).
 *
 * @param audioDuration the credits a regeneration of the selected song costs, shown on the more
 *   sheet's regenerate action; null while unknown.
 * @param statusText the creator's name, shown under the title and in the song details sheet.
 * @param onTextChange publishes the selected output; it gets that output's song id.
 * @param onRefresh reloads outputs that were changed elsewhere; called each time the screen resumes.
 */
@Composable
fun CreationResultDetailScreen(
    creation: PlayerViewModel,
    currentPlayingId: String?,
    isPlaying: Boolean,
    currentPositionMs: Long,
    playbackDurationMs: Long,
    audioDuration: Int?,
    statusText: String?,
    onDismiss: () -> Unit,
    onTextChange: (String) -> Unit,
    onRefresh: () -> Unit,
    onSelectOutput: (String) -> Unit,
    onTogglePlayback: () -> Unit,
    onSeek: (String, Long) -> Unit,
    onEditAgain: () -> Unit,
    onRegenerate: () -> Unit,
    onOpenOptions: () -> Unit,
    onUnpublish: () -> Unit,
    onShare: () -> Unit,
    onDownload: () -> Unit,
    onDislike: () -> Unit,
    onRename: (String) -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val state by creation.stateFlow.collectAsState()
    BackHandler(onBack = onDismiss)
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { onRefresh() }

    // The view model asks for playback when a playable output is selected (or becomes playable)
    // and for a pause when the selection cannot play. Each request is carried out once and then
    // cleared by its id.
    val playingId by rememberUpdatedState(currentPlayingId)
    val playing by rememberUpdatedState(isPlaying)
    val request = state.playbackRequest
    LaunchedEffect(request?.requestId) {
        if (request == null) return@LaunchedEffect
        when (request.command) {
            PlaybackAction.Play -> {
                val songId = request.songId
                if (songId != null && songId != playingId) onSeek(songId, 0L)
            }
            PlaybackAction.Pause -> {
                if (playing && state.songs.any { it.song.songId == playingId }) onTogglePlayback()
            }
        }
        creation.clearCommand(request.requestId)
    }

    val song = state.findSelectedSong()
    var showMore by remember { mutableStateOf(false) }
    var showRename by remember { mutableStateOf(false) }
    var showDetails by remember { mutableStateOf(false) }
    val actionScope = rememberCoroutineScope()
    val artist = SongDetailsSheet.SongDetailsSheet.formatArtistHandle(statusText.orEmpty())

    Box(
        modifier = modifier
            .background(screenBackground)
            .noRippleClickable(onClick = {})
            .testTag("creation_result"),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.statusBars)
                .windowInsetsPadding(WindowInsets.navigationBars),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppIcon(
                    type = IconType.Back,
                    size = 24.dp,
                    tint = primaryTextColor,
                    modifier = Modifier
                        .noRippleClickable(onClick = onDismiss)
                        .testTag("creation_result_back"),
                )
                Spacer(Modifier.weight(1f))
                if (song != null) {
                    AppIcon(
                        type = IconType.More,
                        size = 24.dp,
                        tint = primaryTextColor,
                        modifier = Modifier
                            .noRippleClickable {
                                onOpenOptions()
                                showMore = true
                            }
                            .testTag("creation_result_more"),
                    )
                }
            }
            if (song != null) {
                CreationResultCover(
                    song = song,
                    modifier = Modifier
                        .padding(horizontal = 48.dp, vertical = 16.dp)
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .clip(RoundedCornerShape(12.dp)),
                )
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp)
                        .noRippleClickable { showDetails = true }
                        .testTag("creation_result_title"),
                ) {
                    Text(
                        text = song.title.ifBlank { stringResource(ResourceIds.untitledSong) },
                        color = primaryTextColor,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (artist.isNotEmpty()) {
                        Text(text = artist, color = secondaryTextColor, fontSize = 13.sp, maxLines = 1)
                    }
                    if (song.generationStatus == GenerationSongStatus.Failed) {
                        Text(text = stringResource(ResourceIds.generationFailed), color = accentColor, fontSize = 13.sp)
                    }
                }

                CreationResultPlayer(
                    song = song,
                    isCurrent = song.songId == currentPlayingId,
                    isPlaying = isPlaying && song.songId == currentPlayingId,
                    positionMs = currentPositionMs,
                    durationMs = playbackDurationMs,
                    onTogglePlayback = onTogglePlayback,
                    onSeek = { positionMs -> onSeek(song.songId, positionMs) },
                )

                // The outputs of the generation, numbered as the view model numbers them.
                if (state.songs.size > 1) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState())
                            .padding(horizontal = 24.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        state.songs.forEach { item ->
                            val selected = item.song.songId == song.songId
                            Text(
                                text = item.displayIndex.toString(),
                                color = if (selected) screenBackground else primaryTextColor,
                                fontSize = 14.sp,
                                modifier = Modifier
                                    .clip(RoundedCornerShape(16.dp))
                                    .background(if (selected) primaryTextColor else chipColor)
                                    .noRippleClickable { onSelectOutput(item.song.songId) }
                                    .padding(horizontal = 16.dp, vertical = 6.dp)
                                    .testTag("creation_result_output_${item.displayIndex}"),
                            )
                        }
                    }
                }

                Spacer(Modifier.weight(1f))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp, vertical = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    val failed = song.generationStatus == GenerationSongStatus.Failed
                    CreationResultAction(
                        label = stringResource(if (failed) ResourceIds.creationResultEditAgain else ResourceIds.recreate),
                        testTag = "creation_result_edit_again",
                        modifier = Modifier.weight(1f),
                        onClick = onEditAgain,
                    )
                    // A finished output that is not public yet can be published; a public one shared.
                    if (!song.visible) {
                        CreationResultAction(
                            label = stringResource(ResourceIds.creationResultPublish),
                            testTag = "creation_result_publish",
                            modifier = Modifier.weight(1f),
                            enabled = song.isPlayable,
                            onClick = { onTextChange(song.songId) },
                        )
                    } else {
                        CreationResultAction(
                            label = stringResource(ResourceIds.creationResultShare),
                            testTag = "creation_result_share",
                            modifier = Modifier.weight(1f),
                            onClick = onShare,
                        )
                    }
                }
            }
        }

        if (song != null && showMore) {
            CreationResultMoreOverlay(
                song = song,
                assetsRemaining = audioDuration,
                onDismiss = { showMore = false },
                onDownload = onDownload,
                onRegenerate = onRegenerate,
                onDislike = onDislike,
                onUnpublish = onUnpublish,
                onRename = { showRename = true },
                onDelete = onDelete,
                actionScope = actionScope,
            )
        }
        if (song != null && showRename) {
            RenameSongDialog(
                initialTitle = song.title,
                onConfirm = { title ->
                    showRename = false
                    onRename(title)
                },
                onDismiss = { showRename = false },
            )
        }
        if (song != null && showDetails) {
            SongDetailsSheet.SongDetailsSheet.showSongDetailsSheet(
                song = song,
                artist = artist,
                onDismiss = { showDetails = false },
            )
        }
    }
}

/** The selected output's cover; the generating animation while it is still being made. */
@Composable
private fun CreationResultCover(song: CreationResultSong, modifier: Modifier) {
    Box(modifier = modifier) {
        ArtworkPlaceholder(modifier = Modifier.fillMaxSize())
        val coverUrl = song.coverUrl?.takeIf { it.isNotBlank() }
        if (!song.isFinished) {
            CreationResultGeneratingMotion(modifier = Modifier.fillMaxSize())
        } else if (coverUrl != null) {
            CachedAsyncImage(
                url = coverUrl,
                cacheNamespace = "cover",
                cacheKey = "result-${song.songId}",
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/** Play/pause and the position of the selected output; the position moves only while it is the player's song. */
@Composable
private fun CreationResultPlayer(
    song: CreationResultSong,
    isCurrent: Boolean,
    isPlaying: Boolean,
    positionMs: Long,
    durationMs: Long,
    onTogglePlayback: () -> Unit,
    onSeek: (Long) -> Unit,
) {
    // The player's duration is used once it is known, else the song's own.
    val totalMs = (if (isCurrent && durationMs > 0) durationMs else song.durationMs ?: 0L).coerceAtLeast(0L)
    val shownMs = if (isCurrent) positionMs.coerceIn(0L, totalMs) else 0L
    var dragFraction by remember(song.songId) { mutableStateOf<Float?>(null) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(if (song.isPlayable) primaryTextColor else chipColor)
                .noRippleClickable(enabled = song.isPlayable, onClick = onTogglePlayback)
                .testTag("creation_result_play"),
            contentAlignment = Alignment.Center,
        ) {
            AppIcon(type = if (isPlaying) IconType.Pause else IconType.Play, size = 24.dp, tint = screenBackground)
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Slider(
                value = dragFraction ?: if (totalMs > 0) shownMs.toFloat() / totalMs else 0f,
                onValueChange = { dragFraction = it },
                onValueChangeFinished = {
                    dragFraction?.let { onSeek((it * totalMs).toLong()) }
                    dragFraction = null
                },
                enabled = song.isPlayable && totalMs > 0,
                colors = SliderDefaults.colors(
                    thumbColor = primaryTextColor,
                    activeTrackColor = primaryTextColor,
                    inactiveTrackColor = chipColor,
                ),
                modifier = Modifier.testTag("creation_result_seek"),
            )
            Row(modifier = Modifier.fillMaxWidth()) {
                Text(text = formatPlaybackTime(dragFraction?.let { (it * totalMs).toLong() } ?: shownMs), color = secondaryTextColor, fontSize = 11.sp)
                Spacer(Modifier.weight(1f))
                Text(text = formatPlaybackTime(totalMs), color = secondaryTextColor, fontSize = 11.sp)
            }
        }
    }
}

@Composable
private fun CreationResultAction(
    label: String,
    testTag: String,
    modifier: Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .height(44.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(chipColor)
            .noRippleClickable(enabled = enabled, onClick = onClick)
            .testTag(testTag),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = label, color = if (enabled) primaryTextColor else secondaryTextColor, fontSize = 15.sp)
    }
}

/** m:ss, for example 83000 ms gives "1:23". */
private fun formatPlaybackTime(ms: Long): String {
    val totalSeconds = ms.coerceAtLeast(0L) / 1000
    return "%d:%02d".format(totalSeconds / 60, totalSeconds % 60)
}
