/*
 * Draws the player's scrub bar and turns taps and horizontal drags into scrub and seek callbacks.
 * Two pointer handlers map a finger x to a position in 0..range and write dragMs or
 * releasePreview. Those, with value, decide the shown position, whose fraction of range sizes the
 * filled track and places the thumb. The drag handler owns dragMs from drag start to drag end,
 * while a tap skips it and goes straight to a release preview. Both handlers restart when songId,
 * canSeek or range change.
 */
package app.player.ui

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The marker and thumb are centred on the track by offsetting each by half its own size from the
 * track's middle line.
 */
private val seekTrackThickness = 3.dp
private val seekThumbSize = 9.dp
private val seekMarkerSize = 5.dp

/**
 * A thin progress track drawn [trackOffset] from the top of the bar. Dragging or tapping it scrubs:
 * [onScrub] gets the finger position while the gesture runs and null when it ends, then [onSeek]
 * gets the final position. After a release the bar keeps showing the released target (see
 * [SeekReleasePreview]) until [playbackPositionMs] and [value] both land near it, so the thumb
 * doesn't jump back while the player catches up. [markerMs] above 0 draws a dot on the track
 * (the song's highlight start). A disabled bar, or one without a positive [range], ignores input.
 */
@Composable
fun PlaybackSeekBar(
    value: Long,
    range: Long,
    markerMs: Long,
    enabled: Boolean,
    songId: String?,
    modifier: Modifier = Modifier,
    trackOffset: Dp = 0.dp,
    playbackPositionMs: Long? = value,
    onScrub: (Long?) -> Unit,
    onSeek: (Long) -> Unit,
) {
    // Both reset when the song changes, so a drag or a pending release never carries over.
    var dragMs by remember(songId) { mutableStateOf<Long?>(null) }
    var releasePreview by remember(songId) { mutableStateOf<SeekReleasePreview?>(null) }
    val latestOnScrub by rememberUpdatedState(onScrub)
    val latestOnSeek by rememberUpdatedState(onSeek)
    val canSeek = enabled && range > 0L

    // Recomputed on every composition with the current uptime; a non-null result is the released
    // target that is still being held on screen.
    val previewMs = releasePreview?.resolvePreview(playbackPositionMs, SystemClock.uptimeMillis(), value)
    // Priority: the finger position while dragging, then the held release target, then the
    // reported value.
    val shownMs = dragMs ?: previewMs ?: value
    // Example: range 200000 and shown 50000 give 0.25; a shown value past range clamps to 1, and a
    // range of 0 draws an empty fill.
    val fraction = if (range > 0L) (shownMs.toFloat() / range).coerceIn(0f, 1f) else 0f

    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .testTag("playback_seek_bar")
            .pointerInput(songId, canSeek, range) {
                // Returning early installs no gesture detector, so a bar that cannot seek reacts
                // to no input; the keys restart this block when canSeek flips.
                if (!canSeek) return@pointerInput
                // Width is floored at 1 so a bar not yet measured does not divide by zero, and x
                // outside the bar clamps to 0 or range. Example: width 400, x 100, range 200000
                // gives 50000.
                fun positionAt(x: Float): Long =
                    ((x / size.width.coerceAtLeast(1)).coerceIn(0f, 1f) * range).toLong()
                detectTapGestures { offset ->
                    val target = positionAt(offset.x)
                    // A tap is reported as a scrub that starts and ends at once, so listeners see
                    // the same start and stop pair as for a drag.
                    latestOnScrub(target)
                    latestOnScrub(null)
                    // The preview is set before onSeek runs, so the thumb stays on the tapped
                    // target rather than the old value.
                    releasePreview = SeekReleasePreview(target, SystemClock.uptimeMillis())
                    latestOnSeek(target)
                }
            }
            .pointerInput(songId, canSeek, range) {
                if (!canSeek) return@pointerInput
                fun positionAt(x: Float): Long =
                    ((x / size.width.coerceAtLeast(1)).coerceIn(0f, 1f) * range).toLong()
                // Drag deltas are added to the start x, so the target follows the finger even
                // though the pointer position is never read again.
                var lastX = 0f
                // On end, the last dragged target is held as the release preview and sent to
                // onSeek; a cancel only clears the drag and scrub, with no seek, so the bar falls
                // back to value.
                detectHorizontalDragGestures(
                    onDragStart = { offset ->
                        lastX = offset.x
                        val target = positionAt(lastX)
                        dragMs = target
                        latestOnScrub(target)
                    },
                    onDragEnd = {
                        val target = dragMs ?: positionAt(lastX)
                        dragMs = null
                        latestOnScrub(null)
                        releasePreview = SeekReleasePreview(target, SystemClock.uptimeMillis())
                        latestOnSeek(target)
                    },
                    onDragCancel = {
                        dragMs = null
                        latestOnScrub(null)
                    },
                ) { change, dragAmount ->
                    change.consume()
                    lastX += dragAmount
                    val target = positionAt(lastX)
                    dragMs = target
                    latestOnScrub(target)
                }
            },
    ) {
        // The fill, marker and thumb are all placed as fractions of this width.
        val trackWidth = maxWidth
        Box(
            modifier = Modifier
                .offset(y = trackOffset)
                .fillMaxWidth()
                .height(seekTrackThickness)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.2f)),
        )
        Box(
            modifier = Modifier
                .offset(y = trackOffset)
                .size(width = trackWidth * fraction, height = seekTrackThickness)
                .clip(CircleShape)
                .background(Color(0xFFE8E8E8)),
        )
        // The marker appears only strictly inside the track, so a marker at 0, below 0, or at or
        // past range draws nothing.
        if (markerMs > 0L && range > 0L && markerMs < range) {
            Box(
                modifier = Modifier
                    .offset(
                        x = trackWidth * (markerMs.toFloat() / range) - seekMarkerSize / 2,
                        y = trackOffset + seekTrackThickness / 2 - seekMarkerSize / 2,
                    )
                    .size(seekMarkerSize)
                    .clip(CircleShape)
                    .background(Color.White)
                    .testTag("playback_seek_bar_marker"),
            )
        }
        // The thumb is hidden whenever input is ignored, so a bar that cannot seek shows plain
        // progress.
        if (canSeek) {
            Box(
                modifier = Modifier
                    .offset(
                        x = trackWidth * fraction - seekThumbSize / 2,
                        y = trackOffset + seekTrackThickness / 2 - seekThumbSize / 2,
                    )
                    .size(seekThumbSize)
                    .clip(CircleShape)
                    .background(Color.White),
            )
        }
    }
}
