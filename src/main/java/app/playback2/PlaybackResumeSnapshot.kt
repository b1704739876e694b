/*
 * Records the playback source, song, queue index and millisecond position to resume from.
 */
package app.playback2

data class PlaybackResumeSnapshot(
    val sourceType: String,
    val sourceId: String?,
    val sourceIsPublic: Boolean,
    val songId: String,
    val songIndex: Int,
    val positionMs: Long
)
