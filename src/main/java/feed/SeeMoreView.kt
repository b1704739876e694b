/*
 * Serializable see-more view; absent fields decode as disabled with target "NONE".
 */
package feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.example.music.feed.SeeMoreView")
data class SeeMoreView(
    val enabled: Boolean = false,
    val target: String = "NONE",
)
