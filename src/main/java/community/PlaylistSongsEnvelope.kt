/*
 * Serializable response wrapper with a success flag, optional code and message, and a playlist
 * payload; every field has a default, so absent keys still decode.
 */
package community

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.example.music.community.PlaylistSongsEnvelope")
internal data class PlaylistSongsEnvelope(
    val success: Boolean = false,
    val code: String? = null,
    val message: String? = null,
    val data: PlaylistSongsData? = null
)
