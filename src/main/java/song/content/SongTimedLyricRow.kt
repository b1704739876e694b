/*
 * A serializable timed lyric row stored under a fixed serial name, with times defaulting to -1
 * when absent; toLyricLine copies all three fields into a SongTimedLyricLine.
 */
package song.content

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.fenridor.music.song.SongTimedLyricRow")
data class SongTimedLyricRow(
    val startMs: Long = -1L,
    val endMs: Long = -1L,
    val text: String = ""
) {
    fun toLyricLine(): SongTimedLyricLine = SongTimedLyricLine(
        startMs = startMs,
        endMs = endMs,
        text = text
    )
}
