/*
 * Data record of one playback start's latency breakdown, passed to `reportPlaybackStart`;
 * `prepareMs` and `bufferToPlayMs` may be null.
 */
package app.telemetry

data class PlaybackStartContent(
    val mediaType: String,
    val sourceType: String,
    val networkType: String,
    val totalLatencyMs: Long,
    val prepareMs: Long?,
    val bufferToPlayMs: Long?,
    val cacheHit: Boolean,
    val extras: Map<String, Any?>
)
