/*
 * Serializable body with one required content string, which has no default.
 */
package community

import kotlinx.serialization.Serializable

@Serializable
data class PostCommentBody(
    val content: String
)
