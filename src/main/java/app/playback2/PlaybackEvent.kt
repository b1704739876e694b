package app.playback2

/**
 * One-off events PlaybackController reports to the UI.
 */
sealed interface PlaybackEvent {
    data class Error(val reason: String) : PlaybackEvent
}
