package app.player.ui

/**
 * Scales of the previous and current lyric rows while a line change animates from 0 to 1. The
 * previous row (14sp) starts at the current row's size (22sp) and shrinks to 1; the current row
 * (22sp) starts at the next row's size (14sp) and grows to 1.
 */
data class LyricLineScales(
    val previousScale: Float,
    val currentScale: Float,
) {
    companion object {
        fun fromProgress(progress: Float): LyricLineScales = LyricLineScales(
            previousScale = 1f + 0.57142854f * (1f - progress),
            currentScale = 1f - 0.36363637f * (1f - progress),
        )
    }
}
