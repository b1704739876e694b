/*
 * Draws a vertical scrollbar thumb at the top-end of a Box for a ScrollState. The content height
 * is rebuilt as viewport plus scroll range. The pure metrics function then sizes the thumb in
 * proportion and places it by scroll progress. When there is nothing to scroll, no thumb is drawn.
 */
package app.lyrics.editor

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

@Composable
fun BoxScope.CreateComposerVerticalScrollbar(scrollState: ScrollState, viewportPx: Float, testTag: String) {
    val density = LocalDensity.current
    val dimens = ScrollbarDimens
    val minThumbSizePx = with(density) { dimens.minThumbSize().toPx() }

    val maxValue = sanitizeScrollMax(scrollState.maxValue)
    // ScrollState only exposes its range, so the total content height is rebuilt from the viewport
    // plus that range.
    val contentPx = viewportPx + maxValue

    val metrics = computeScrollbarMetrics(
        viewportPx = viewportPx,
        contentPx = contentPx,
        scrollValuePx = scrollState.value.toFloat(),
        minThumbSizePx = minThumbSizePx,
    ) ?: return

    Box(
        modifier = Modifier
            .align(Alignment.TopEnd)
            .padding(end = dimens.trackEndPadding())
            .offset { IntOffset(0, metrics.offset.roundToInt()) }
            .width(dimens.barWidth())
            .height(with(density) { metrics.height.toDp() })
            .clip(RoundedCornerShape(dimens.cornerRadius()))
            .background(dimens.thumbColor())
            .testTag(testTag),
    )
}

/**
 * Compose's ScrollState reports Int.MAX_VALUE before it has been measured. That value, and ranges
 * of 1 px or less, are treated as no scroll.
 */
internal fun sanitizeScrollMax(maxValue: Int): Int =
    if (maxValue <= 1 || maxValue == Int.MAX_VALUE) 0 else maxValue

internal fun computeScrollbarMetrics(
    viewportPx: Float,
    contentPx: Float,
    scrollValuePx: Float,
    minThumbSizePx: Float,
): Scrollbar? {
    if (viewportPx <= 0f) return null
    // Content that overflows by 1 px or less gets no thumb. This also keeps maxScroll above 1, so
    // the division below is safe.
    if (contentPx - viewportPx <= 1f) return null

    // The thumb height is the viewport's share of the content: a 400 px viewport over 1000 px
    // content gives 160 px. It is raised to the minimum size and never exceeds the viewport.
    val thumbHeight = (viewportPx * viewportPx / contentPx)
        .coerceAtLeast(minThumbSizePx)
        .coerceAtMost(viewportPx)
    val maxThumbTravel = (viewportPx - thumbHeight).coerceAtLeast(0f)
    val maxScroll = contentPx - viewportPx
    // For example, scrolling 300 px of a 600 px range gives progress 0.5. With 240 px of travel,
    // that puts the thumb 120 px down.
    val progress = (scrollValuePx / maxScroll).coerceIn(0f, 1f)
    return Scrollbar(
        offset = maxThumbTravel * progress,
        height = thumbHeight,
    )
}
