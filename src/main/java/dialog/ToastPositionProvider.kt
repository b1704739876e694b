/*
 * Positions a toast popup in the middle of the window size stored at construction, not the anchor
 * or the size the popup layout passes in. It adds verticalOffset and subtracts `offset` on both
 * axes.
 */
package dialog

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

class ToastPositionProvider(
    private val placement: ToastPlacement,
    private val verticalOffset: Int,
    private val windowSize: IntSize,
    private val offset: IntOffset,
    private val padding: Int,
    private val maxWidth: Int?,
) : PopupPositionProvider {

    /**
     * For example, with a 1080x2400 window, 600x120 content, a zero offset and a verticalOffset of
     * -150, this gives x=240 and y=1140-150=990.
     */
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // Centered in the stored window size, shifted by the vertical offset
        val x = (this.windowSize.width - popupContentSize.width) / 2 - offset.x
        // The `when` is exhaustive over the sealed interface, so any new placement needs its own
        // branch here.
        return when (placement) {
            is ToastPlacement.Center -> IntOffset(
                x,
                (this.windowSize.height - popupContentSize.height) / 2 + verticalOffset - offset.y,
            )
        }
    }
}
