/*
 * Shows a bottom sheet of actions for one created song, with its cover and title, and logs when
 * the sheet opens and closes. An effect keyed on the song records the open time, sends an
 * interaction event, and on disposal sends a close event with the elapsed time. Each action hides
 * the sheet, calls onDismiss, then runs its callback in the caller's coroutine scope. Which
 * actions appear depends on whether the song is visible.
 */
package app.profile.ui

import android.os.SystemClock
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.analytics.PageTracker
import app.analytics2.AnalyticsEvents
import app.analytics2.TelemetryHub
import app.design.BrandColors
import app.design.HHBottomSheet
import app.design.IconType
import app.design.HHSongAction as SongAction
import app.design.songActionPanel as SongActionPanel
import app.image.ArtworkPlaceholder
import app.image.CachedAsyncImage as CachedAsyncImageNamed
import app.profile.CreationResultSong
import app.resources.ResourceIds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every action callback passed in runs only after the sheet is hidden and onDismiss has run.
 */
@Composable
fun CreationResultMoreOverlay(
    song: CreationResultSong,
    assetsRemaining: Int?,
    onDismiss: () -> Unit,
    onDownload: () -> Unit,
    onRegenerate: () -> Unit,
    onDislike: () -> Unit,
    onUnpublish: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
    actionScope: CoroutineScope,
) {
    // Keyed on songId: if the song changes while the sheet is shown, the old close event fires
    // before a new open event with a fresh start time.
    DisposableEffect(song.songId) {
        // elapsedRealtime is monotonic, so a wall-clock change while the sheet is open does not
        // skew the reported duration.
        val openedAtMs = SystemClock.elapsedRealtime()
        TelemetryHub.track(
            AnalyticsEvents.interaction(
                eventName = "more_interation",
                songId = song.songId,
                context = PageTracker.currentContext,
            ),
        )
        // Every close is logged with reason "system_close", whether the sheet was swiped away or
        // left through an action.
        onDispose {
            TelemetryHub.track(
                AnalyticsEvents.panelClose(
                    panelName = "more_interation",
                    panelId = song.songId,
                    durationMs = (SystemClock.elapsedRealtime() - openedAtMs).coerceAtLeast(0L),
                    closeReason = "system_close",
                    pageContext = PageTracker.currentContext,
                ),
            )
        }
    }
    // skipPartiallyExpanded = false allows the sheet to rest half-open before it fully expands.
    HHBottomSheet(
        onDismiss = onDismiss,
        containerColor = BrandColors.sheetBackground,
        scrimColor = BrandColors.sheetScrim,
        cornerRadius = 16,
        skipPartiallyExpanded = false,
        sheetMaxWidth = Dp.Unspecified,
        testTag = "creation_result_more_backdrop",
    ) { sheetState ->
        // Hides the sheet first, then dismisses it and runs the chosen action.
        fun hideThen(action: () -> Unit) {
            // The steps run in sequence inside one coroutine, so the hide finishes before
            // onDismiss and the action are called.
            actionScope.launch {
                sheetState.hide()
                onDismiss()
                action()
            }
        }

        // Download is always first. A visible song then gets dislike and unpublish, for three
        // entries. A hidden one gets regenerate, rename and delete, for four.
        val actions = buildList {
            add(
                SongAction(
                    key = "creation_result_more_download",
                    label = stringResource(ResourceIds.download),
                    glyph = IconType.Download,
                    onClick = { hideThen(onDownload) },
                ),
            )
            // The disliked flag changes only the label and icon. Both states call the same
            // onDislike, so the caller decides whether to add or undo the dislike.
            if (song.visible) {
                add(
                    SongAction(
                        key = "creation_result_more_dislike",
                        label = stringResource(
                            if (song.disliked) ResourceIds.undoDislike else ResourceIds.dislike,
                        ),
                        glyph = if (song.disliked) IconType.DislikeActive else IconType.Dislike,
                        onClick = { hideThen(onDislike) },
                    ),
                )
                add(
                    SongAction(
                        key = "creation_result_more_unpublish",
                        label = stringResource(ResourceIds.unpublish),
                        glyph = IconType.Unpublish,
                        onClick = { hideThen(onUnpublish) },
                    ),
                )
            } else {
                // A null assetsRemaining shows no badge text. A value of 3 shows "3".
                add(
                    SongAction(
                        key = "creation_result_more_regenerate",
                        label = stringResource(ResourceIds.regenerate),
                        glyph = IconType.Regenerate,
                        badge = assetsRemaining?.toString(),
                        onClick = { hideThen(onRegenerate) },
                    ),
                )
                add(
                    SongAction(
                        key = "creation_result_more_rename",
                        label = stringResource(ResourceIds.rename),
                        glyph = IconType.Edit,
                        onClick = { hideThen(onRename) },
                    ),
                )
                add(
                    SongAction(
                        key = "creation_result_more_delete",
                        label = stringResource(ResourceIds.delete),
                        glyph = IconType.Trash,
                        onClick = { hideThen(onDelete) },
                    ),
                )
            }
        }

        // A blank title such as "  " falls back to the untitled-song string.
        SongActionPanel(
            title = song.title.ifBlank { stringResource(ResourceIds.untitledSong) },
            actions = actions,
            modifier = Modifier
                .testTag("creation_result_more_sheet")
                .windowInsetsPadding(WindowInsets.navigationBars),
            cover = {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(4.dp)),
                ) {
                    // The placeholder is drawn first and the image is layered on top in the Box,
                    // so the placeholder is what shows when there is no URL.
                    ArtworkPlaceholder(modifier = Modifier.fillMaxSize())
                    // Null, "" and whitespace-only URLs all become null, so no image request is
                    // made for them.
                    val coverUrl = song.coverUrl?.takeIf { it.isNotBlank() }
                    if (coverUrl != null) {
                        // The cache key is scoped to the song, so songId 42 gives
                        // "result-sheet-42" in the "cover" namespace.
                        CachedAsyncImageNamed(
                            url = coverUrl,
                            cacheNamespace = "cover",
                            cacheKey = "result-sheet-${song.songId}",
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
            },
        )
    }
}
