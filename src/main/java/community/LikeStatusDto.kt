package community

import kotlinx.serialization.Serializable

/**
 * Missing fields decode as not liked with a zero count.
 */
@Serializable
data class LikeStatusDto(
    val liked: Boolean = false,
    val likeCount: Int = 0,
) {
    fun toLikeStatus(): LikeStatus = LikeStatus(liked, likeCount)
}
