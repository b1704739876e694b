/*
 * Lists the events a playback engine reports: duration, playing and buffering changes, completion
 * and error messages; because the interface is sealed, a when over it can be exhaustive.
 */
package app.playback2

/**
 * Events reported by a playback engine.
 */
sealed interface PlayerEvent {
    data class Duration(val durationMs: Long) : PlayerEvent
    data class PlaybackState(val isPlaying: Boolean) : PlayerEvent
    data class Buffering(val isBuffering: Boolean) : PlayerEvent
    data object Completed : PlayerEvent
    data class Error(val message: String) : PlayerEvent
}
