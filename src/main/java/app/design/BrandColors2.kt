package app.design

/** The brand palette under the name most screens use; every colour comes from AppTheme2. */
object BrandColors2 {
    val primary = AppTheme2.primary
    val accent = AppTheme2.accent
    val onSurface = AppTheme2.onSurface
    @get:JvmName("getGradientStart") val gradientStart = AppTheme2.DarkColors.gradientStart

    /** The dark surface palette, AppTheme2.DarkColors. */
    val DarkColors = AppTheme2.DarkColors

    /** Floating cards over any screen, AppTheme2.Palette. */
    val Palette = AppTheme2.Palette
}
