/*
 * Builds the song action sheet for the now-playing screen in two layouts: a compact list panel, or
 * a header above a fixed two-row grid. NowPlayingActionSheet holds the shared state. It logs an
 * open event, logs a close event with the open duration through ListeningTimeTracker, and wraps
 * dislike with an optional toast. Actions that must close the sheet go through hideSheet or
 * requestReport. These set hiddenByReport so the sheet's own dismiss callback stays silent while
 * the hide runs, and those paths call onDismiss themselves. The full layout's header shows a play
 * count parsed from song.sub.
 */
package app.player.ui

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.analytics.PageTracker
import app.analytics2.AnalyticsEvents
import app.analytics2.TelemetryHub
import app.design.AppIcon
import app.design.BrandColors
import app.design.BrandColors2
import app.design.HHBottomSheet
import app.design.IconType
import app.design.HHSheetActionItem as SheetActionItem
import app.design.HHSongAction as SongAction
import app.design.songActionPanel
import app.home2.Song
import app.image.CachedAsyncImage
import app.image.RemoteImage
import app.resources.ResourceIds
import dialog.LocalToastController
import kotlinx.coroutines.launch

@Composable
fun NowPlayingActionSheet(
    song: Song,
    isSaved: Boolean,
    isLiked: Boolean,
    isDisliked: Boolean,
    canReport: Boolean,
    canDownload: Boolean = false,
    dislikeToastMessage: String? = null,
    compact: Boolean = false,
    isOwner: Boolean = false,
    onPlayNext: (() -> Unit)? = null,
    subtitle: String? = null,
    onDismiss: () -> Unit,
    onSave: () -> Unit,
    onRecreate: () -> Unit,
    onReference: () -> Unit,
    onDislike: () -> Unit,
    onReportRequested: (onFinished: () -> Unit) -> Unit,
    onDownload: () -> Unit = {},
    onUnpublish: () -> Unit = {},
    hideBeforeReport: Boolean = false,
) {
    val toastController = LocalToastController.current
    // Keyed on songId, so a new song or leaving composition disposes the old tracker and starts a
    // new one. If the sheet opens at elapsed 10_000 ms and closes at 13_500 ms, the close event
    // carries 3_500.
    DisposableEffect(song.songId) {
        val samplingStartTime = SystemClock.elapsedRealtime()
        ListeningTimeTracker(
            song = song,
            startTime = samplingStartTime
        )
    }
    // Runs once per songId while the sheet is shown, so recomposition does not log a second open
    // event.
    LaunchedEffect(song.songId) {
        TelemetryHub.instance.track(
            AnalyticsEvents.moreInteraction(
                action = "more_interation",
                songId = song.songId,
                sourcePage = PageTracker.instance.currentContext
            )
        )
    }

    // Remembered against its three inputs, so the lambda is rebuilt only when one of them changes.
    // onDislike always runs first. The 3-second toast appears only when both a message and a toast
    // controller are present.
    val notifyDislike = remember(onDislike, dislikeToastMessage, toastController) {
        {
            onDislike()
            val message = dislikeToastMessage
            if (message != null && toastController != null) {
                toastController.show(
                    message = message,
                    durationMs = 3_000L,
                    testTag = "recommendation_dislike_feedback_toast"
                )
            }
        }
    }
    // While true, the bottom sheet's own onDismiss is not forwarded. hideSheet and requestReport
    // then call onDismiss themselves, so it is not triggered twice by a programmatic hide.
    var hiddenByReport by remember { mutableStateOf(false) }

    // Compact mode takes brand colours, a 16 corner radius, no width cap, no drag handle and zero
    // window insets. The full mode uses a dark container, a 45% black scrim, radius 28 and the
    // Material default max width.
    val pageBackground = if (compact) BrandColors.primary else Color(0xFF111114)
    val pageOverlay = if (compact) BrandColors.primaryMuted else Color.Black.copy(alpha = 0.45f)
    val sheetShape = if (compact) 16 else 28
    val sheetMaxWidth = if (compact) Dp.Unspecified else BottomSheetDefaults.SheetMaxWidth

    HHBottomSheet(
        onDismiss = {
            if (!hiddenByReport) {
                onDismiss()
            }
        },
        cornerRadius = sheetShape,
        isDismissable = true,
        containerColor = pageBackground,
        scrimColor = pageOverlay,
        showDragHandle = !compact,
        sheetMaxWidth = sheetMaxWidth,
        testTag = "player_song_actions_backdrop",
        windowInsets = if (compact) androidx.compose.foundation.layout.WindowInsets(0, 0, 0, 0) else null
    ) { sheetState ->
        val sheetScope = rememberCoroutineScope()

        // Waits for the hide animation to finish, then clears the flag, dismisses and only then
        // runs the action. The action therefore never starts while the sheet is still visible.
        fun hideSheet(afterHidden: () -> Unit) {
            hiddenByReport = true
            sheetScope.launch {
                sheetState.hide()
                hiddenByReport = false
                onDismiss()
                afterHidden()
            }
        }

        // With hideBeforeReport, the report starts only after the sheet is hidden and dismissed,
        // and its finish callback does nothing. Otherwise the hide and the report start together,
        // and the flag stays set until the report flow calls onFinished. Only then is onDismiss
        // called, so a dismiss arriving from the sheet in between is ignored.
        fun requestReport() {
            hiddenByReport = true
            if (hideBeforeReport) {
                sheetScope.launch {
                    sheetState.hide()
                    hiddenByReport = false
                    onDismiss()
                    onReportRequested {}
                }
            } else {
                sheetScope.launch { sheetState.hide() }
                onReportRequested {
                    hiddenByReport = false
                    onDismiss()
                }
            }
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("player_song_actions_sheet"),
        ) {
            if (compact) {
                // Artist is shown only when a subtitle is given, and the subtitle fills the album
                // line. Bottom padding is at least 46.dp, or the navigation bar inset if that is
                // larger.
                songActionPanel(
                    title = song.title,
                    actions = buildList {
                        // Play next appears only when a callback is supplied, and it is always the
                        // first entry.
                        if (onPlayNext != null) {
                            add(SongAction("player_song_actions_play_next", stringResource(ResourceIds.playNext), IconType.Next, onClick = onPlayNext))
                        }
                        // Owners get download, dislike and unpublish, with no report entry and no
                        // canDownload check. Unpublish calls its callback directly without hiding
                        // the sheet first.
                        if (isOwner) {
                            add(SongAction("player_song_actions_download", stringResource(ResourceIds.download), IconType.Download, onClick = { hideSheet(onDownload) }))
                            add(SongAction("player_song_actions_dislike", stringResource(if (isDisliked) ResourceIds.disliked else ResourceIds.dislike), if (isDisliked) IconType.DislikeActive else IconType.Dislike, onClick = notifyDislike))
                            add(SongAction("player_song_actions_unpublish", stringResource(ResourceIds.unpublish), IconType.Unpublish, onClick = onUnpublish))
                        } else {
                            // Non-owners always get dislike. Download and report follow only when
                            // allowed. The label and icon switch to the disliked form when
                            // isDisliked.
                            add(SongAction("player_song_actions_dislike", stringResource(if (isDisliked) ResourceIds.disliked else ResourceIds.dislike), if (isDisliked) IconType.DislikeActive else IconType.Dislike, onClick = notifyDislike))
                            if (canDownload) {
                                add(SongAction("player_song_actions_download", stringResource(ResourceIds.download), IconType.Download, onClick = { hideSheet(onDownload) }))
                            }
                            if (canReport) {
                                add(SongAction("player_song_actions_report", stringResource(ResourceIds.report), IconType.Report, onClick = { requestReport() }))
                            }
                        }
                    },
                    cover = {
                        CachedAsyncImage(
                            image = RemoteImage.create(
                                namespace = "song-action-panel-cover",
                                identity = song.songId ?: "",
                                url = song.coverUrl
                            ),
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxSize()
                                .clip(RoundedCornerShape(4.dp)),
                            contentScale = ContentScale.Crop,
                            crossfade = true,
                        )
                    },
                    artist = song.artist.takeIf { subtitle != null },
                    album = subtitle,
                    bottomPadding = maxOf(46.dp, WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()),
                )
            } else {
                // The full layout stacks the header, a thin divider and the action grid inside
                // 24.dp side padding.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp)
                        .padding(
                            top = 12.dp,
                            bottom = 10.dp,
                        ),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    NowPlayingActionSheetHeader(song = song)
                    androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(11.dp))
                    // The 0.5.dp full-width line separates the header from the grid.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(0.5.dp)
                            .background(Color(0xFF1D1D1D)),
                    )
                    // Download and report are rewired here so that both close the sheet through
                    // hideSheet or requestReport rather than calling the raw callbacks.
                    NowPlayingActionGrid(
                        isSaved = isSaved,
                        isLiked = isLiked,
                        isDisliked = isDisliked,
                        canReport = canReport,
                        canDownload = canDownload,
                        onSave = onSave,
                        onRecreate = onRecreate,
                        onReference = onReference,
                        onDislike = notifyDislike,
                        onReport = { requestReport() },
                        onDownload = { hideSheet(onDownload) },
                    )
                }
            }
        }
    }
}

@Composable
private fun NowPlayingActionSheetHeader(song: Song) {
    // A 40.dp cover on the left, with the title above an artist and play-count line taking the
    // remaining width.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CachedAsyncImage(
            image = RemoteImage.create(
                namespace = "song-sheet-cover",
                identity = song.songId ?: "",
                url = song.coverUrl
            ),
            contentDescription = null,
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(5.5.dp))
                .border(0.5.dp, Color(0xFF222222), RoundedCornerShape(5.5.dp)),
            contentScale = ContentScale.Crop,
            crossfade = true,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(1.5.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = song.title,
                color = Color(0xFFE8E8E8),
                fontSize = 16.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = song.artist,
                    color = Color(0xFF7D7D7D),
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The divider and play icon are drawn only when playCountText finds a value;
                // otherwise only the artist shows.
                playCountText(song)?.let { playCount ->
                    Box(
                        modifier = Modifier
                            .size(1.dp, 10.dp)
                            .background(Color(0xFF434343)),
                    )
                    Row(
                        modifier = Modifier.testTag("player_song_actions_play_count"),
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        AppIcon(
                            type = IconType.Play,
                            size = 12.dp,
                            tint = Color(0xFF7D7D7D),
                        )
                        Text(text = playCount, color = Color(0xFF7D7D7D), fontSize = 12.sp, maxLines = 1)
                    }
                }
            }
        }
    }
}

/**
 * Takes the text after the first '·', or the whole string if there is none, then trims and strips
 * one trailing count suffix. For example, "Pop · 12K plays" gives " 12K plays", then "12K plays",
 * then "12K " and finally "12K". The result is null when no digit remains: "Pop" has no '·', stays
 * "Pop" and returns null. The two suffixes are removed in a fixed order and each only once.
 */
private fun playCountText(song: Song): String? {
    val raw = song.sub
        .substringAfter('·', song.sub)
        .trim()
        .removeSuffix("播放")
        .removeSuffix("plays")
        .trim()
    return raw.takeIf { value -> value.any { it.isDigit() } }
}

/**
 * Two rows of three equal-weight slots; empty slots are filled with weighted Spacers so that
 * columns line up across the rows.
 */
@Composable
private fun NowPlayingActionGrid(
    isSaved: Boolean,
    isLiked: Boolean,
    isDisliked: Boolean,
    canReport: Boolean,
    canDownload: Boolean,
    onSave: () -> Unit,
    onRecreate: () -> Unit,
    onReference: () -> Unit,
    onDislike: () -> Unit,
    onReport: () -> Unit,
    onDownload: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 20.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The label and icon follow isSaved. A saved song shows a filled or outline star depending
        // on isLiked. An unsaved one shows a heart that turns red and active when liked.
        SheetActionItem(
            label = stringResource(if (isSaved) ResourceIds.favorite else ResourceIds.like),
            onClick = onSave,
            modifier = Modifier
                .weight(1f)
                .testTag("player_song_actions_save"),
        ) {
            if (isSaved) {
                AppIcon(
                    type = if (isLiked) IconType.Star else IconType.StarOutline,
                    size = 25.dp,
                    tint = Color(0xFF111114),
                )
            } else {
                AppIcon(
                    type = IconType.Heart,
                    size = 25.dp,
                    tint = if (isLiked) Color(0xFFFF5A6E) else Color(0xFF111114),
                    active = isLiked,
                )
            }
        }
        SheetActionItem(
            label = stringResource(ResourceIds.recreate),
            onClick = onRecreate,
            modifier = Modifier
                .weight(1f)
                .testTag("player_song_actions_recreate"),
        ) {
            AppIcon(
                type = IconType.Regenerate,
                size = 25.dp,
                tint = Color(0xFF111114),
            )
        }
        SheetActionItem(
            label = stringResource(ResourceIds.reference),
            onClick = onReference,
            modifier = Modifier
                .weight(1f)
                .testTag("player_song_actions_reference"),
        ) {
            AppIcon(
                type = IconType.Reference,
                size = 25.dp,
                tint = Color(0xFF111114),
            )
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Unlike the compact list, the label here always uses the plain dislike string; only the
        // icon and its accent tint reflect isDisliked.
        SheetActionItem(
            label = stringResource(ResourceIds.dislike),
            onClick = onDislike,
            modifier = Modifier
                .weight(1f)
                .testTag("player_song_actions_dislike"),
        ) {
            AppIcon(
                type = if (isDisliked) IconType.DislikeActive else IconType.Dislike,
                size = 25.dp,
                tint = if (isDisliked) BrandColors2.accent else Color(0xFF111114),
            )
        }
        when {
            // The second slot prefers download; report takes it only when there is no download,
            // and otherwise it is a spacer.
            canDownload -> SheetActionItem(
                label = stringResource(ResourceIds.download),
                onClick = onDownload,
                modifier = Modifier
                    .weight(1f)
                    .testTag("player_song_actions_download"),
            ) {
                AppIcon(
                    type = IconType.Download,
                    size = 25.dp,
                    tint = Color(0xFF111114),
                )
            }
            canReport -> SheetActionItem(
                label = stringResource(ResourceIds.report),
                onClick = onReport,
                modifier = Modifier
                    .weight(1f)
                    .testTag("player_song_actions_report"),
            ) {
                AppIcon(
                    type = IconType.Report,
                    size = 25.dp,
                    tint = Color(0xFF111114),
                )
            }
            else -> Spacer(modifier = Modifier.weight(1f))
        }
        // Report lands in the third slot only when download already holds the second. As a result,
        // report is shown exactly once whenever canReport is true: both flags give download then
        // report, report alone gives report then a spacer.
        if (canDownload && canReport) {
            SheetActionItem(
                label = stringResource(ResourceIds.report),
                onClick = onReport,
                modifier = Modifier
                    .weight(1f)
                    .testTag("player_song_actions_report"),
            ) {
                AppIcon(
                    type = IconType.Report,
                    size = 25.dp,
                    tint = Color(0xFF111114),
                )
            }
        } else {
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}

// The sheet's Java icon lambdas call these two under plain JVM names (Dp and Color arrive as float and packed long).
@Composable
@JvmName("TintedIcon")
fun TintedIcon(painter: Painter, contentDescription: String?, modifier: Modifier, tint: Color) {
    // Forwards all four arguments unchanged to the Material3 Icon.
    Icon(painter = painter, contentDescription = contentDescription, modifier = modifier, tint = tint)
}

/**
 * Applies the same Dp to width and height through the size modifier.
 */
@JvmName("sizeDp")
fun Modifier.sizeDp(dp: Dp): Modifier = size(dp)
