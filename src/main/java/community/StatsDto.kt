/*
 * Serializable counters for plays, likes and comments; missing fields decode as zero.
 */
package community

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.example.music.community.StatsDto")
data class StatsDto(
    val playCount: Int = 0,
    val likeCount: Int = 0,
    val commentCount: Int = 0,
)
