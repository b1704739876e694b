/*
 * Holds the fixed fade heights and vertical gradient brushes: the top fade runs from solid color
 * to transparent, the bottom from transparent to solid.
 */
package app.lyrics.editor

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal object EdgeFadeBrushes {
  private val topFadeHeight = 22.7.dp
  private val bottomFadeHeight = 38.5.dp

  /**
   * Alpha reaches 0.5 at 19.9% of the height, and the rest of the strip goes from half to full
   * alpha.
   */
  fun bottomFadeBrush(color: Color): Brush =
    Brush.verticalGradient(
      0f to color.copy(alpha = 0f), 0.199f to color.copy(alpha = 0.5f), 1f to color
    )

  fun getBottomFadeHeight(): Dp = bottomFadeHeight

  fun getTopFadeHeight(): Dp = topFadeHeight

  public fun topFadeBrush(color: Color): Brush =
    Brush.verticalGradient(0f to color, 1f to color.copy(alpha = 0f))
}
