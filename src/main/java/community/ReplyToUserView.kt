package community

import kotlinx.serialization.Serializable

/**
 * The user a reply answers; both fields may be absent.
 */
@Serializable
data class ReplyToUserView(
    val userId: String? = null,
    val nickname: String? = null,
)
