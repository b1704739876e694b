package app.lyrics.editor

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Vertical scroll state of the lyrics text: whether it scrolls and which edge fades show. */
data class ScrollConfig(
    val isScrollable: Boolean,
    val showTop: Boolean,
    val showBottom: Boolean,
) {
    fun canScroll(): Boolean = isScrollable
}

/** Which horizontal edge fades show. */
internal data class ScrollEdges(val showStart: Boolean, val showEnd: Boolean)

/** Thumb position and length of the composer scrollbar, in px. */
internal data class Scrollbar(val offset: Float, val height: Float)

/** Sizes and colour of the composer scrollbar thumb. */
internal object ScrollbarDimens {
    fun minThumbSize(): Dp = 24.dp

    fun trackEndPadding(): Dp = 2.dp

    fun barWidth(): Dp = 3.dp

    fun cornerRadius(): Dp = 1.5.dp

    fun thumbColor(): Color = Color.White.copy(alpha = 0.3f)
}
