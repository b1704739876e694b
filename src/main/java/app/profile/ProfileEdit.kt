package app.profile

/** A profile change: the new nickname, and the new avatar URL or null to keep the avatar. */
data class ProfileEdit(
    val nickname: String,
    val avatarUrl: String?,
)
