/*
 * Serializable wrapper for a list of song ids, under a fixed serial name.
 */
package app.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.fenridor.music.profile.UnpublishSongsBody")
internal data class UnpublishSongsBody(
    val songIds: List<String>,
)
