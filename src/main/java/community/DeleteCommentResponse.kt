package community

import kotlinx.serialization.Serializable

/** Delete response carrying the number of deleted entries. */
@Serializable
data class DeleteCommentResponse(
    val deletedCount: Int = 0,
)
