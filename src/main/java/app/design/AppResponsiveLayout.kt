/*
 * Holds the column count, padding, content widths and insets that size one screen's layout.
 * computeLayout passes the screen width's dp number to LayoutDefaults.computeLayout. The companion
 * factory lets Java code build the same object from plain floats.
 */
package app.design

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class AppResponsiveLayout(
    val gridColumns: Int,
    val horizontalPadding: Dp,
    val gridContentWidth: Dp,
    val listContentWidth: Dp,
    val rankBannerCardWidth: Dp,
    val gridContentInset: Dp,
    val listContentInset: Dp,
) {
    /**
     * Each float is read as a dp amount, so a horizontalPadding of 16f becomes 16.dp in the data
     * class.
     */
    companion object {
        /** For Java callers (LayoutDefaults), which see Dp as its float value. */
        @JvmStatic
        fun of(
            gridColumns: Int,
            horizontalPadding: Float,
            gridContentWidth: Float,
            listContentWidth: Float,
            rankBannerCardWidth: Float,
            gridContentInset: Float,
            listContentInset: Float,
        ): AppResponsiveLayout = AppResponsiveLayout(
            gridColumns,
            horizontalPadding.dp,
            gridContentWidth.dp,
            listContentWidth.dp,
            rankBannerCardWidth.dp,
            gridContentInset.dp,
            listContentInset.dp,
        )
    }
}

/** The layout for a screen [width] wide; LayoutDefaults.computeLayout holds the breakpoints. */
fun computeLayout(width: Dp): AppResponsiveLayout = LayoutDefaults.computeLayout(width.value)
