/*
 * Serializable track with its media source; cover and duration default to null.
 */
package app.playback2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encoded data uses this serial name, not the class's package.
 */
@Serializable
@SerialName("com.fenridor.music.player.PlaybackTrack")
data class PlaybackTrack(
    val trackId: String,
    val title: String,
    val artist: String,
    val audio: MediaSource,
    val coverUrl: String? = null,
    val durationMs: Long? = null
)
