/*
 * Draws full-width top and bottom fade strips over a vertically scrolled text Box, taking heights
 * and brushes from EdgeFadeBrushes. Visibility comes from textScrollState, which treats offsets
 * within epsilon of either end as being at that end. A test tag is attached to a strip only when
 * one is supplied.
 */
package app.lyrics.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import kotlin.ranges.coerceAtLeast

@Composable
internal fun BoxScope.CreateTextScrollEdgeFades(
  scrollState: Int,
  scrollMax: Int,
  fadeColor: Color,
  topFadeTestTag: String? = null,
  bottomFadeTestTag: String? = null,
) {
  // Computed from plain ints on each recomposition; there is no remember or derived state here.
  val edgeState = textScrollState(scrollState, scrollMax)
  if (edgeState.showTop) {
    // The top strip sits at TopCenter, and its test tag Modifier is added only when the tag is
    // non-null.
    Box(
      Modifier
        .align(Alignment.TopCenter)
        .fillMaxWidth()
        .height(EdgeFadeBrushes.getTopFadeHeight())
        .background(EdgeFadeBrushes.topFadeBrush(fadeColor))
        .then(topFadeTestTag?.let { Modifier.testTag(it) } ?: Modifier)
    )
  }
  if (edgeState.showBottom) {
    Box(
      Modifier
        .align(Alignment.BottomCenter)
        .fillMaxWidth()
        .height(EdgeFadeBrushes.getBottomFadeHeight())
        .background(EdgeFadeBrushes.bottomFadeBrush(fadeColor))
        .then(bottomFadeTestTag?.let { Modifier.testTag(it) } ?: Modifier)
    )
  }
}

/**
 * A negative difference clamps to 0, so total 10 with offset 15 gives 0.
 */
internal fun remainingScrollDistance(total: Int, offset: Int): Int = (total - offset).coerceAtLeast(0)

internal fun textScrollState(value: Int, maxValue: Int, epsilon: Int = 1): ScrollConfig {
  val normalizedMax = sanitizeScrollMax(maxValue)
  // With the default epsilon 1 and a normalized max of 100, the top fade shows when value > 1 and
  // the bottom fade shows when value < 99.
  val isScrollable = normalizedMax > epsilon
  return ScrollConfig(
    isScrollable = isScrollable,
    showTop = isScrollable && value > epsilon,
    showBottom = isScrollable && value < normalizedMax - epsilon,
  )
}
