package app.design

import androidx.compose.ui.graphics.Color

/** Colours the kit's own components draw with. */
object AppColors {
    /** Default tint of app glyphs and text on the dark surfaces. */
    val brandText: Color = AppTheme2.textLight

    /** Hairlines and subtle fills over dark surfaces. */
    val overlayStrong: Color = AppTheme2.DarkColors.overlayStrong

    /** Credit badges: the icon and label drawn on its 10% tint. */
    val common: Color = Color(0xFFFE6849)
}
