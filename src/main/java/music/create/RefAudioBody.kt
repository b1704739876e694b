/*
 * Serializable body carrying a ref plus an optional mediaId and songId, each defaulting to null.
 */
package music.create

import kotlinx.serialization.Serializable

@Serializable
internal data class RefAudioBody(
    val ref: String,
    val mediaId: String? = null,
    val songId: String? = null,
)
