package app.profile

/**
 * The signed-in user's profile. downloadWatermark and downloadWatermarkExpireAtMs are the audio
 * watermark setting; null when not known.
 */
data class UserProfile(
    val userId: String,
    val nickname: String,
    val avatarUrl: String? = null,
    val downloadWatermark: Boolean? = null,
    val downloadWatermarkExpireAtMs: Long? = null,
)
