package app.profile.ui

import androidx.compose.ui.graphics.Color
import app.design.AppTheme2
import app.design.BrandColors

/** Colours of the mine and settings screens, drawn over the app's dark surfaces. */
internal object AppColors {
    /** Bottom sheet container. */
    val sheetBackground: Color = BrandColors.sheetBackground

    val textPrimary: Color = AppTheme2.DarkColors.textPrimary

    val textSecondary: Color = AppTheme2.DarkColors.textMuted

    /** Selection marks and highlights. */
    val accent: Color = AppTheme2.primary

    fun screenBackground(): Color = BrandColors.Screen.background

    fun background(): Color = BrandColors.Screen.background

    fun surface(): Color = BrandColors.Scheme.surface

    fun cardBackground(): Color = BrandColors.Scheme.surface

    fun primaryText(): Color = AppTheme2.DarkColors.textPrimary

    fun secondaryText(): Color = AppTheme2.DarkColors.textMuted

    fun mutedText(): Color = AppTheme2.DarkColors.textFaint

    fun topBarContent(): Color = AppTheme2.DarkColors.textPrimary

    fun iconTint(): Color = AppTheme2.DarkColors.textPrimary

    fun divider(): Color = AppTheme2.DarkColors.overlayLight

    fun accent(): Color = AppTheme2.primary

    /** The account deactivation entry, drawn in the error colour. */
    fun deactivateText(): Color = AppTheme2.error

    /** Membership tier label of a paying member. */
    fun proTierColor(): Color = AppTheme2.highlight

    /** Membership tier label of a free account. */
    fun freeTierColor(): Color = AppTheme2.DarkColors.textMuted
}
