package community

import kotlinx.serialization.Serializable

/**
 * Response envelope for the comment list; every field has a default, so an absent success decodes as false.
 */
@Serializable
internal data class ListCommentsEnvelope(
    val success: Boolean = false,
    val code: String? = null,
    val message: String? = null,
    val data: ListCommentsResponse? = null,
)
