package app.player.ui

/**
 * Derived UI state exposed by the recommendation page.
 *
 * @param lyrics Lyrics presentation for the current playback position.
 * @param isPlaying Whether playback is running.
 * @param showsPauseOverlayWhenPaused Whether the paused overlay action should be visible.
 */
data class RecommendationPlaybackUiState(
    val lyrics: RecommendationLyricsPresentation,
    val isPlaying: Boolean = false,
    val showsPauseOverlayWhenPaused: Boolean = false,
)
