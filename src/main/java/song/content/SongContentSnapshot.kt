/*
 * Holds the plain form of a song's content, built by SongContentRow.toSnapshot.
 */
package song.content

/**
 * Only songId is required; any other field is null when the source lacked it or held an empty
 * value.
 */
data class SongContentSnapshot(
    val songId: String,
    val title: String?,
    val model: String?,
    val createdAtMs: Long?,
    val prompt: String?,
    val lyrics: String?,
    val coverUrl: String?,
    val coverMediaId: String?,
    val audioUrl: String?,
    val audioMediaId: String?,
    val durationMs: Long?,
    val creator: SongContentCreator?,
    val trigger: String?,
    val timedLyrics: List<SongTimedLyricLine>?,
    val instrumental: Boolean?,
    val templateBizId: String?,
)
