/*
 * Holds a requested play or pause state so resolvePlaying keeps reporting it until the player
 * agrees after minIntervalMs, or until maxAgeMs passes.
 */
package app.media.notify

import android.os.SystemClock

class PendingRequestGate(
    private val nowMs: () -> Long = SystemClock::uptimeMillis,
    private val minIntervalMs: Long = 450L,
    private val maxAgeMs: Long = 2_000L,
) {
    private data class PendingRequest(
        val isPlaying: Boolean,
        val requestedAtMs: Long,
    )

    private var pending: PendingRequest? = null

    @Synchronized
    fun recordRequest(isPlaying: Boolean) {
        pending = PendingRequest(isPlaying = isPlaying, requestedAtMs = nowMs())
    }

    @Synchronized
    fun resolvePlaying(actualIsPlaying: Boolean): Boolean {
        val request = pending ?: return actualIsPlaying

        val now = nowMs()
        // Clamped to zero so a clock reading earlier than the request counts as no time passed.
        val elapsedMs = (now - request.requestedAtMs).coerceAtLeast(0L)
        val resolved = elapsedMs >= minIntervalMs && actualIsPlaying == request.isPlaying
        val expired = elapsedMs >= maxAgeMs

        if (resolved || expired) {
            pending = null
            return actualIsPlaying
        }

        // Example with defaults: play is requested at 0 and the player is still paused at 300 ms,
        // so true (the requested state) is returned.
        return request.isPlaying
    }
}
