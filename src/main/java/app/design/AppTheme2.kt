/*
 * Holds the app's fixed colour constants as Color values, with two nested groups: DarkColors for
 * card, text and overlay shades, and Palette, which reuses DarkColors and primary for floating
 * cards so those values are defined in one place.
 */
package app.design

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object AppTheme2 {
    val primary = Color(0xFFFF6600)
    val secondary = Color(0xFFFAF7F2)
    val background = Color(0xFF111111)

    private val surface = Color(0xFF6B6862)
    private val outline = Color(0xFF111114)
    val error = Color(0xFFFF2D72)
    val highlight = Color(0xFFFFA51F)
    val accent = Color(0xFF8057FF)
    private val tertiary = Color(0xFF111111)
    private val white = Color(0xFFFFFFFF)
    val textLight = Color(0xFFE8E8E8)
    // Text and icons drawn over covers and other dark fills.
    val onSurface = white

    /** Colours of floating cards over any screen, such as the push banner. */
    object Palette {
        val content = DarkColors.textPrimary
        val secondaryContent = DarkColors.textMuted
        val border = DarkColors.overlayLight
        val accent = primary
    }

    object DarkColors {
        val cardBase = Color(0xFF08080B)
        val cardAccent = Color(0xFF121212)
        val textPrimary = Color(0xFFF3F3F6)
        /**
         * Derived from textPrimary by alpha only, so 0.6f keeps the same hue at about 153 of 255
         * opacity; textFaint does the same at 0.36f.
         */
        val textMuted = textPrimary.copy(alpha = 0.6f)
        val textFaint = textPrimary.copy(alpha = 0.36f)
        // Subtle white overlays.
        val overlayStrong = Color.White.copy(alpha = 0.10f)
        val overlayMedium = Color.White.copy(alpha = 0.06f)
        val overlayLight = Color.White.copy(alpha = 0.10f)
        val gradientStart = primary
        val gradientEnd = Color(0xFFFFB27A)
        /**
         * Built once, when DarkColors is first used; linearGradient with no offsets runs from the
         * top-left to the bottom-right of whatever it fills.
         */
        val gradientBrush = Brush.linearGradient(listOf(gradientStart, gradientEnd))
    }
}
