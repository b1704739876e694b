/*
 * Renders a bottom playback-queue sheet over a dimmed scrim, driven by one Animatable that runs
 * from 0 (hidden) to 1 (shown) and sets both the scrim alpha and the sheet slide. Predictive back
 * can scrub that same value. PlaybackQueueSheet builds a header with a mode capsule and a lazy
 * list of QueueSheetRow entries. Each row tags itself with a slot key that queueIndexFromKey
 * parses back into a list index. The current row lays PlaybackSelectionOverlay over its cover,
 * showing a spinner or PlayingIndicator, a four-bar waveform whose heights come from the wave
 * tables and easeWaveProgress; optional onDiag callbacks receive mount, dispose and state strings.
 */
package app.playback

import android.animation.ValueAnimator
import android.os.Build
import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.design.noRippleClickable
import app.image.CrossfadeImage as CrossfadeImageByNamespace
import app.image.placeholderColor
import app.resources.DrawableIds
import app.resources.ResourceIds
import dialog.findItemIndex
import dialog.keyedInteraction
import dialog.markInteractive
import dialog.pageInteraction
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * One entry per bar, four bars in all. maxScale is the bar's peak height as a fraction of the 20dp
 * group width, and minScale is its trough while animating; the static indicator draws every bar at
 * its max scale.
 */
private val waveMaxScales = listOf(0.43f, 0.64f, 1f, 0.46f)
private val waveMinScales = listOf(0.20f, 0.30f, 0.45f, 0.22f)
/**
 * Per-bar phase delay within the 0.9-long wave cycle, so the bars peak at different times; bar 2
 * lags bar 0 by 0.36 of that cycle.
 */
private val waveOffsets = listOf(0.0, 0.20, 0.36, 0.12)
/**
 * Symmetric ease-in-out curve applied to each bar's rise and fall.
 */
private val waveEasing = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)

/**
 * Clamps input to 0..1 and pins values within about 1e-6 of either end to exactly 0 or 1, so a bar
 * at the end of its swing lands exactly on its min or max scale; for example -0.2 returns 0 and
 * 1.3 returns 1.
 */
internal fun easeWaveProgress(progress: Float): Float {
    val clamped = progress.coerceIn(0f, 1f)
    if (clamped <= 1e-6f) return 0f
    if (clamped >= 0.999999f) return 1f
    return waveEasing.transform(clamped)
}

// The sheet takes the lower 55% of the screen; tapping the dimmed area above it dismisses the sheet.
@Composable
fun PlaybackQueueSheet(
    isVisible: Boolean,
    items: List<QueueSheetItem>,
    isPlaying: Boolean,
    mode: PlayMode,
    onDismiss: () -> Unit,
    onModeClick: () -> Unit,
    onItemClick: (String) -> Unit,
    modifier: Modifier = Modifier,
    onDiag: ((String) -> Unit)? = null,
) {
    // Returning early drops the remembered state below, so each time the sheet becomes visible
    // again, progress restarts at 0 and the entry animation replays.
    if (!isVisible) return

    // Shared open fraction: 0 is fully hidden and 1 is fully shown. Scrim alpha and sheet
    // translation both read it.
    val progress = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        // Runs once per entry into composition, since the key Unit never changes.
        progress.animateTo(1f, tween(280, easing = FastOutSlowInEasing))
    }
    // Predictive back drags the sheet down; a completed gesture closes it, a cancelled one restores it.
    PredictiveBackHandler { backEvents ->
        try {
            // Each back event's progress p in 0..1 maps to 1 - p, so a gesture at 0.3 leaves the
            // sheet 70% open.
            backEvents.collect { backEvent ->
                progress.snapTo(1f - backEvent.progress)
            }
            // Reached only when the event flow completes, meaning the back gesture was committed;
            // it finishes the slide to 0, then reports dismissal. Nothing here hides the sheet
            // beyond the animation; it stays composed until the caller passes isVisible as false.
            progress.animateTo(0f, tween(180))
            onDismiss()
        } catch (e: CancellationException) {
            // The collecting coroutine is already cancelled here, so the restoring animation has
            // to run under NonCancellable or it would throw before moving.
            withContext(NonCancellable) {
                progress.animateTo(1f)
            }
        }
    }

    // This is -1 when no item is current, and it is coerced to 0 below so the list then starts at
    // the top. The initial index is read only on first composition, so a later change of the
    // current item does not scroll the list.
    val currentIndex = items.indexOfFirst { it.isCurrent }
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = currentIndex.coerceAtLeast(0))

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .pageInteraction()
            .testTag("playback_queue_overlay"),
        propagateMinConstraints = false,
    ) {
        // Pixel height of the sheet, which matches fillMaxHeight(0.55f) below since both use this
        // box's max height; sliding by this much at progress 0 moves the sheet fully off the
        // bottom. For example, with 2000px available the sheet is 1100px tall and sits 550px low
        // at progress 0.5.
        val sheetMaxHeight = constraints.maxHeight * 0.55f

        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = progress.value }
                .background(Color.Black.copy(alpha = 0.52f)),
        )
        // Drawn after the scrim so it receives the taps. With the box's default top-start
        // alignment it covers exactly the 45% above the sheet.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.45f)
                .testTag("player_queue_close")
                .clickable(role = Role.Button, onClick = onDismiss),
        )
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .graphicsLayer {
                    // Progress is read inside the layer block, so its changes redo only the layer,
                    // not layout or composition.
                    translationY = sheetMaxHeight * (1f - progress.value)
                }
                .fillMaxWidth()
                .fillMaxHeight(0.55f)
                .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                .background(Color(0xFF121212))
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(horizontal = 16.dp)
                .testTag("player_queue_sheet"),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp, bottom = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(ResourceIds.x6),
                    color = Color(0xFFE8E8E8),
                    fontSize = 16.sp,
                    lineHeight = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Pushes the mode capsule to the trailing edge.
                Spacer(modifier = Modifier.weight(1f))
                QueueModeCapsule(
                    playMode = mode,
                    onClick = onModeClick,
                )
            }

            // weight(1f) lets the list fill whatever height the header leaves. The findItemIndex
            // lambda maps a row key back to its position through queueIndexFromKey, yielding -1
            // for keys it cannot resolve.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .testTag("player_queue_list")
                    .findItemIndex { key -> queueIndexFromKey(items, key) },
                state = listState,
                verticalArrangement = Arrangement.spacedBy(16.dp),
                contentPadding = PaddingValues(bottom = 8.dp),
            ) {
                // Lazy items are keyed by item.key, which must be unique across the list because
                // lazy lists reject duplicate keys; the row's interaction key is the slot index
                // instead.
                items(
                    count = items.size,
                    key = { index -> items[index].key },
                ) { index ->
                    val item = items[index]
                    QueueSheetRow(
                        item = item,
                        rowKey = queueRowKey(index, item),
                        isPlayingIndicatorPlaying = isPlaying,
                        onClick = { onItemClick(item.key) },
                        onDiag = onDiag,
                    )
                }
            }
        }
    }
}

/**
 * Builds the slot key that queueIndexFromKey parses back; for example, index 3 becomes
 * queue-slot:3.
 */
private fun queueRowKey(index: Int, item: QueueSheetItem): String = "queue-slot:$index"

// Returns -1 when the key is not a valid queue slot.
private fun queueIndexFromKey(items: List<QueueSheetItem>, key: String): Int {
    // Examples with five items: queue-slot:3 gives 3, queue-slot:7 is out of range and gives -1,
    // queue-slot:x fails to parse and gives -1, and a key without the prefix gives -1 at once.
    val sanitized = key.takeIf { it.startsWith("queue-slot:") } ?: return -1
    val index = sanitized.removePrefix("queue-slot:").toIntOrNull() ?: return -1
    return index.takeIf { it >= 0 && it < items.size } ?: -1
}

@Composable
private fun QueueModeCapsule(
    playMode: PlayMode,
    onClick: () -> Unit,
) {
    // Both whens are exhaustive expressions over PlayMode, so a new mode will not compile until it
    // gets both an icon and a label.
    val icon = when (playMode) {
        PlayMode.Ordered -> DrawableIds.V0
        PlayMode.Shuffle -> DrawableIds.X0
        PlayMode.RepeatOne -> DrawableIds.W0
    }
    val labelRes = when (playMode) {
        PlayMode.Ordered -> ResourceIds.u6
        PlayMode.Shuffle -> ResourceIds.w6
        PlayMode.RepeatOne -> ResourceIds.v6
    }
    // Resolved once and used both as the visible text and as the capsule's content description.
    // The icon has a null description, so it is not announced separately.
    val modeLabel = stringResource(labelRes)
    // clickable comes before padding, so the whole padded capsule is the tap target, not just its
    // content.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(40.dp))
            .background(Color(0xFF252525))
            .testTag("player_queue_mode")
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .semantics(mergeDescendants = false) {
                contentDescription = modeLabel
            },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Text(
            text = modeLabel,
            color = Color(0xFFE8E8E8),
            fontSize = 14.sp,
            lineHeight = 18.sp,
        )
    }
}

@Composable
private fun QueueSheetRow(
    item: QueueSheetItem,
    rowKey: String,
    isPlayingIndicatorPlaying: Boolean,
    onClick: () -> Unit,
    onDiag: ((String) -> Unit)?,
) {
    // Keyed on item.key, so if a slot starts showing a different item, the old key logs a dispose
    // before the new key logs a mount.
    DisposableEffect(item.key) {
        onDiag?.invoke("row_mount key=${item.key}")
        onDispose { onDiag?.invoke("row_dispose key=${item.key}") }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("player_queue_item")
            .keyedInteraction(rowKey)
            .markInteractive()
            .noRippleClickable(onClick = onClick)
            .semantics(mergeDescendants = false) {
                // The Button role is set through semantics rather than through the click modifier.
                role = Role.Button
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(placeholderColor),
        ) {
            CrossfadeImageByNamespace(
                url = item.coverUrl,
                contentDescription = "cover",
                cacheKey = item.key,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                cacheNamespace = item.key,
            )
            // Only the current item draws the overlay over its cover, and its title below takes
            // the accent color.
            if (item.isCurrent) {
                PlaybackSelectionOverlay(
                    isPlaying = isPlayingIndicatorPlaying,
                    indicatorKey = item.key,
                    onDiag = onDiag,
                )
            }
        }
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = item.title,
                color = if (item.isCurrent) Color(0xFFFE6849) else Color(0xFFE8E8E8),
                fontSize = 16.sp,
                lineHeight = 22.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(
                modifier = Modifier.padding(top = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // fill = false lets a short artist name take only its own width so the play count
                // follows right after it, while a long name still ellipsizes before the count.
                Text(
                    text = item.artist,
                    modifier = Modifier.weight(1f, fill = false),
                    color = Color(0xFF7D7D7D),
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A null or blank label hides the separator, the icon and the count together.
                val playCountLabel = item.playCountLabel?.takeIf { it.isNotBlank() }
                if (playCountLabel != null) {
                    Text(
                        text = "  |  ",
                        color = Color(0xFF434343),
                        fontSize = 12.sp,
                    )
                    Image(
                        painter = painterResource(DrawableIds.Y0),
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                    )
                    Text(
                        text = " $playCountLabel",
                        color = Color(0xFF7D7D7D),
                        fontSize = 12.sp,
                        lineHeight = 16.sp,
                    )
                }
            }
        }
    }
}

@Composable
internal fun PlaybackSelectionOverlay(
    isPlaying: Boolean,
    isLoading: Boolean = false,
    modifier: Modifier = Modifier,
    indicatorKey: String? = null,
    onDiag: ((String) -> Unit)? = null,
) {
    // Loading darkens the cover more (40% against 26% black) and replaces the waveform with a
    // spinner; the queue rows leave isLoading at its default false, so they always show the
    // waveform.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = if (isLoading) 0.40f else 0.26f)),
        contentAlignment = Alignment.Center,
    ) {
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            // The description follows isPlaying, chosen between two string resources.
            PlayingIndicator(
                contentDescription = stringResource(
                    if (isPlaying) {
                        ResourceIds.W0
                    } else {
                        ResourceIds.X0
                    },
                ),
                isPlaying = isPlaying,
                indicatorKey = indicatorKey,
                onDiag = onDiag,
            )
        }
    }
}

@Composable
internal fun PlayingIndicator(
    contentDescription: String,
    modifier: Modifier = Modifier,
    isPlaying: Boolean = true,
    indicatorKey: String? = null,
    onDiag: ((String) -> Unit)? = null,
) {
    // Logs mount and dispose per indicatorKey; a null key still logs, as key=null.
    DisposableEffect(indicatorKey) {
        onDiag?.invoke("wave_mount key=$indicatorKey")
        onDispose { onDiag?.invoke("wave_dispose key=$indicatorKey") }
    }
    // areAnimatorsEnabled exists only from API 26, so older devices always count as having
    // animations enabled. It reports false when the system animator duration scale is 0.
    val reducedAnimations = Build.VERSION.SDK_INT >= 26 && !ValueAnimator.areAnimatorsEnabled()
    val shouldAnimate = isPlaying && !reducedAnimations
    // Logs whenever the play state, the animation choice or the key changes.
    LaunchedEffect(isPlaying, shouldAnimate, indicatorKey) {
        onDiag?.invoke("wave_state key=$indicatorKey playing=$isPlaying animates=$shouldAnimate")
    }
    // The transition stays in composition only while animating, so returning to the playing state
    // starts a fresh phase at 0. When this is null, the bars read phase 0 but are drawn static
    // anyway.
    val animation = if (shouldAnimate) {
        rememberInfiniteTransition(label = "queue-waveform").animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(900, easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
            ),
            label = "queue-waveform-phase",
        )
    } else {
        null
    }
    Canvas(
        modifier = modifier
            .size(24.dp)
            .semantics(mergeDescendants = false) {
                this.contentDescription = contentDescription
            },
    ) {
        // Four bars and three equal gaps, each a seventh of 20dp, fill the group. Bar i starts at
        // 2i bar widths, so the last bar ends at 7, and startX centres the group 2dp in from the
        // edge of the 24dp canvas.
        val groupWidth = 20.dp.toPx()
        val barWidth = groupWidth / 7f
        val gap = barWidth
        val startX = (size.width - groupWidth) / 2f
        waveMaxScales.forEachIndexed { index, maxScale ->
            val rawPhase = (((animation?.value ?: 0f) * 0.9) - waveOffsets[index]).mod(0.9)
            // Phase runs from 0 to 0.9 and folds into a triangle: 0 at phase 0, 1 at 0.45, and
            // back to 0 at 0.9. At animation value 0, bar 0 has phase 0 and sits at its 0.20
            // minimum, 4dp tall; bar 2 has phase (-0.36).mod(0.9) = 0.54, so its blend is 0.8 and
            // it is falling from its peak.
            val blend = if (rawPhase < 0.45) rawPhase / 0.45 else (0.9 - rawPhase) / 0.45
            val scale = if (shouldAnimate) {
                val eased = easeWaveProgress(blend.toFloat())
                val minScale = waveMinScales[index]
                minScale + (maxScale - minScale) * eased
            } else {
                // Static case: each bar sits at its max scale, giving heights of 8.6, 12.8, 20 and
                // 9.2dp.
                maxScale
            }
            // Height scales from groupWidth, and the y offset centres each bar vertically on the
            // canvas.
            val barHeight = groupWidth * scale
            drawRoundRect(
                color = Color.White,
                topLeft = Offset(startX + index * gap * 2, (size.height - barHeight) / 2f),
                size = Size(barWidth, barHeight),
                cornerRadius = CornerRadius(barWidth / 2f),
            )
        }
    }
}
