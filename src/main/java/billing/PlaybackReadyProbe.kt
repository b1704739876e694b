package billing

/**
 * Refreshes the signed-in session before a billing call is retried; true when the session is
 * usable again.
 */
interface PlaybackReadyProbe {
    suspend fun isPlaybackReady(): Boolean
}
