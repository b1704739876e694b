package app.player.ui

/**
 * The feed's highlight playback as the progress display reads it: whether the highlight is active,
 * how often it was activated, and the player's load generation at the last activation.
 */
interface FeedHighlightState {
    fun isActive(): Boolean

    fun activationCount(): Long

    fun generationAtActivation(): Long
}
