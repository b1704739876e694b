package app.player.ui

/**
 * Lyrics state resolved for the recommendation page.
 *
 * @param isVisible Whether the lyrics should be shown.
 * @param isInstrumental Whether the song is instrumental.
 * @param previous Previous lyric line for current playback position.
 * @param current Current lyric line for current playback position.
 * @param next Next lyric line for current playback position.
 */
data class RecommendationLyricsPresentation(
    val isVisible: Boolean,
    val isInstrumental: Boolean = false,
    val previous: String? = null,
    val current: String? = null,
    val next: String? = null,
)
