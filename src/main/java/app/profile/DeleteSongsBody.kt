package app.profile

import kotlinx.serialization.Serializable

/** Body of the request that deletes the listed songs. */
@Serializable
internal data class DeleteSongsBody(
    val songIds: List<String>,
)
