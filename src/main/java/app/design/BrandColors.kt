package app.design

import androidx.compose.ui.graphics.Color

internal object BrandColors {
    val primary = Color(0xFF121212)
    /**
     * A near-black color at 70% opacity.
     */
    val primaryMuted = Color(0xFF020202).copy(alpha = 0.7f)
}
