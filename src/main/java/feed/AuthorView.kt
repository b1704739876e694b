/*
 * Holds an author's id, nickname and avatar link, each defaulting to null so absent keys decode.
 */
package feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.example.music.feed.AuthorView")
data class AuthorView(
    val userId: String? = null,
    val nickname: String? = null,
    val avatarUrl: String? = null,
)
