package community

import kotlinx.serialization.Serializable

/**
 * Response envelope for the reply list; every field has a default, so an absent success decodes as false.
 */
@Serializable
internal data class ListRepliesEnvelope(
    val success: Boolean = false,
    val code: String? = null,
    val message: String? = null,
    val data: ListRepliesResponse? = null,
)
