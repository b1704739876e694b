/*
 * Decides whether autoplay may start: disabled always blocks, ungated or user-started play always
 * passes, and otherwise the target must already be current, playing and settled.
 */
package app.playback

object AutoplayPolicy {
    fun canAutoplay(
        enabled: Boolean,
        gated: Boolean,
        currentSongId: String?,
        playingSongId: String?,
        targetSongId: String?,
        userInitiated: Boolean,
        settled: Boolean
    ): Boolean {
        if (!enabled) return false
        if (!gated || userInitiated) return true
        return targetSongId != null && currentSongId == targetSongId && playingSongId == targetSongId && settled
    }
}
