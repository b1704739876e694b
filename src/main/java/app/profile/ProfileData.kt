package app.profile

import kotlinx.serialization.Serializable

/**
 * The profile as the server sends it. Missing keys take their defaults.
 */
@Serializable
data class ProfileData(
    val userId: String = "",
    val nickname: String = "",
    val avatarUrl: String? = null,
    val downloadWatermark: Boolean? = null,
    val downloadWatermarkExpireAt: Long? = null,
) {
    fun toProfile(): UserProfile = UserProfile(
        userId = userId,
        nickname = nickname,
        avatarUrl = avatarUrl,
        downloadWatermark = downloadWatermark,
        downloadWatermarkExpireAtMs = downloadWatermarkExpireAt,
    )
}
