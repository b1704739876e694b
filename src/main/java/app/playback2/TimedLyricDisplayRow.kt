/*
 * Holds one serializable lyric row for display: its text, lyric index, millisecond time span and
 * three flags.
 */
package app.playback2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.fenridor.music.player.TimedLyricDisplayRow")
data class TimedLyricDisplayRow(
    val text: String,
    val lyricIndex: Int,
    val startMs: Long,
    val endMs: Long,
    val isTag: Boolean,
    val isTimed: Boolean,
    val isEmpty: Boolean,
)
