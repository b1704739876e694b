/*
 * Serializable lyric sentence with millisecond bounds; each time defaults to -1 when absent from
 * decoded data.
 */
package app.playback2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.fenridor.music.player.TimedLyricSentence")
data class TimedLyricSentence(
    val startMs: Long = -1L,
    val endMs: Long = -1L,
    val text: String = "",
)
