/*
 * Draws horizontal gradient strips over a Box's start and end edges whenever a horizontally
 * scrolled row has content hidden past that edge. Visibility comes from scrollEdgeState, read
 * inside derivedStateOf. The file also provides integer helpers: one interpolates a size between
 * two clamped bounds, and one gives a value's share of the largest of three inputs.
 */
package app.lyrics.editor

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceIn

@Composable
internal fun BoxScope.CreateHorizontalScrollEdgeFades(
    scrollState: ScrollState,
    color: Color,
    width: Dp = 24.dp,
    height: Dp = 36.dp
) {
    // Keyed on scrollState, so a new state object gets fresh derived state; the block reads value
    // and maxValue and recomputes when either changes.
    val edgeState = remember(scrollState) {
        derivedStateOf { scrollEdgeState(scrollState.value, scrollState.maxValue) }
    }
    if (edgeState.value.showStart) {
        // Purely decorative: clearAndSetSemantics with an empty block keeps the strip out of the
        // accessibility tree. The start strip goes from solid color to transparent.
        Box(
            Modifier.align(Alignment.CenterStart).width(width).height(height)
                .background(Brush.horizontalGradient(listOf(color, color.copy(alpha = 0f))))
                .clearAndSetSemantics { }
        )
    }
    // The end strip mirrors the start one, going from transparent to solid color toward the end
    // edge.
    if (edgeState.value.showEnd) {
        Box(
            Modifier.align(Alignment.CenterEnd).width(width).height(height)
                .background(Brush.horizontalGradient(listOf(color.copy(alpha = 0f), color)))
                .clearAndSetSemantics { }
        )
    }
}

// Moves from max(from, minimum) toward max(to, minimum) as value goes from `from` down to `to`.
internal fun interpolateClampedSize(value: Int, from: Int, to: Int, minimum: Int): Int {
    val clampedValue = maxOf(value, minimum)
    // A non-decreasing range has no span to interpolate over, so only the minimum clamp applies.
    if (from <= to) {
        return clampedValue
    }
    val start = maxOf(from, minimum)
    val end = maxOf(to, minimum)
    // Both bounds are equal after clamping, for example when both are below minimum, so the size
    // is constant.
    if (start == end) {
        return start
    }
    // With from=100, to=0, minimum=20 and value=50: start=100, end=20, fraction 0.5, result 60.
    // Values outside the range clamp to start or end.
    return (start + (end - start) * ((from - value).toFloat() / (from - to)).coerceIn(0f, 1f)).toInt()
}

// Share of value in the largest of the three inputs, clamped to 0..1.
internal fun fractionOfLargest(value: Int, first: Int, second: Int): Float {
    val largest = maxOf(value, maxOf(first, second))
    // When every input is zero or negative, return 0 to avoid dividing by a non-positive number.
    if (largest <= 0) {
        return 0f
    }
    // For example, value 3 with 6 and 2 gives 0.5. A negative value with a positive largest clamps
    // to 0.
    return (value.toFloat() / largest).coerceIn(0f, 1f)
}

// Only a finite, positive scroll range shows fades.
internal fun scrollEdgeState(value: Int, maxValue: Int): ScrollEdges {
    // ScrollState reports Int.MAX_VALUE as maxValue before measurement, so that value counts as
    // not scrollable.
    val isScrollable = maxValue in 1 until Int.MAX_VALUE
    // For example, value 0 with max 200 hides the start fade and shows the end fade.
    return ScrollEdges(isScrollable && value > 0, isScrollable && value < maxValue)
}
