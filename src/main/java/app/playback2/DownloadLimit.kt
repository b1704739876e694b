package app.playback2

/**
 * Outcome of DownloadPolicy.resolveDownloadPolicy: prefetch freely, not at all, or throttled.
 */
sealed interface DownloadLimit {
    data object Allowed : DownloadLimit
    data object Denied : DownloadLimit
    data class Limited(val bytesPerSecond: Long) : DownloadLimit
}
