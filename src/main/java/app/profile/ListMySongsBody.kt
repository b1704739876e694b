package app.profile

import kotlinx.serialization.Serializable

/** Body of the request for one page of the current user's songs. */
@Serializable
internal data class ListMySongsBody(
    val status: String,
    val visible: String,
    val cursor: String? = null,
    val limit: Int,
)
