package app.profile

import kotlinx.serialization.Serializable

/** Body of the profile PATCH that changes only the audio watermark setting. */
@Serializable
data class AudioWatermarkPatchBody(
    val downloadWatermark: Boolean,
    val downloadWatermarkExpireAt: Long,
)
