package community

import kotlinx.serialization.Serializable

// ===== Views =====

@Serializable
data class AuthorView(
    val userId: String? = null,
    val nickname: String? = null,
    val avatarUrl: String? = null,
    val followed: Boolean = false,
)
