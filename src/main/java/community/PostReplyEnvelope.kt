package community

import kotlinx.serialization.Serializable

/**
 * Response envelope for a posted reply; every field has a default, so an absent success decodes as false.
 */
@Serializable
internal data class PostReplyEnvelope(
    val success: Boolean = false,
    val code: String? = null,
    val message: String? = null,
    val data: PostReplyResponse? = null,
)
