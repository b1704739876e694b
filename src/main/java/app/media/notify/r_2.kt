package app.media.notify

/**
 * Defaults describe nothing loaded: no content, zero positions and generation, not ready.
 */
data class NativePlaybackSnapshot(
    val contentId: String? = null,
    val positionMs: Long = 0L,
    val loadGeneration: Long = 0L,
    val initialPositionMs: Long = 0L,
    val loadStartedAtMs: Long = 0L,
    val isReady: Boolean = false,
)
