package app.profile

import kotlinx.serialization.Serializable

/** Body of the profile PATCH that changes nickname and avatar. */
@Serializable
data class ProfilePatchBody(
    val nickname: String,
    val avatarUrl: String?,
)
