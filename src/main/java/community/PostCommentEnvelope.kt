package community

import kotlinx.serialization.Serializable

/**
 * Response envelope for a posted comment; every field has a default, so an absent success decodes as false.
 */
@Serializable
internal data class PostCommentEnvelope(
    val success: Boolean = false,
    val code: String? = null,
    val message: String? = null,
    val data: CommentView? = null,
)
