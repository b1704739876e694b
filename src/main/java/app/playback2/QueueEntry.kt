/*
 * Pairs a playback track with a uid, serializable under a fixed name.
 */
package app.playback2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.fenridor.music.player.QueueEntry")
data class QueueEntry(
    val uid: Long,
    val track: PlaybackTrack,
)
