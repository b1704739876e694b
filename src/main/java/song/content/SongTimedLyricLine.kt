/*
 * One lyric line with its start and end times in milliseconds.
 */
package song.content

data class SongTimedLyricLine(
    val startMs: Long,
    val endMs: Long,
    val text: String,
)
