package app.design

import androidx.compose.ui.graphics.Color

internal object BrandColors {
    val primary = Color(0xFF121212)
    /**
     * A near-black color at 70% opacity.
     */
    val primaryMuted = Color(0xFF020202).copy(alpha = 0.7f)

    /** Brand orange for links, highlights and active borders; the same as AppTheme2.primary. */
    val accent = AppTheme2.primary

    /** Main text over the dark screens. */
    val foreground = Color(0xFFE8E8E8)

    /** Bottom sheets: the container, and the scrim behind it. */
    val sheetBackground = primary
    val sheetScrim = primaryMuted

    /** Full-screen pages. */
    object Screen {
        val background = primary
    }

    /** Roles of a dark form screen, such as sign-in. */
    object Scheme {
        val background = primary
        val surface = Color(0xFF171717)
        val foreground = BrandColors.foreground
        val secondary = Color(0xFF7D7D7D)
        val disabled = Color(0xFF222222)
    }
}
