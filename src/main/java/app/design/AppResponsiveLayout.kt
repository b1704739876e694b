package app.design

import androidx.compose.ui.unit.Dp

/**
 * Per-width layout values; as a data class, equality compares all seven fields.
 */
data class AppResponsiveLayout(
    val gridColumns: Int,
    val horizontalPadding: Dp,
    val gridContentWidth: Dp,
    val listContentWidth: Dp,
    val rankBannerCardWidth: Dp,
    val gridContentInset: Dp,
    val listContentInset: Dp,
)
