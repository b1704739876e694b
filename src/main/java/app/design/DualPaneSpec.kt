package app.design

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Result of LayoutDefaults.computePanes: whether the screen is split into two panes, and the width
 * of each. A single pane has both widths equal to the full width.
 */
class DualPaneSpec(
    private val split: Boolean,
    val leftWidth: Dp,
    val rightWidth: Dp,
) {
    fun isSplit(): Boolean = split

    fun isSinglePane(): Boolean = !split

    companion object {
        /** For Java callers (LayoutDefaults), which see Dp as its float value. */
        @JvmStatic
        fun of(split: Boolean, leftWidth: Float, rightWidth: Float): DualPaneSpec =
            DualPaneSpec(split, leftWidth.dp, rightWidth.dp)
    }
}
