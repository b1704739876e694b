/*
 * Serializable section payload with an optional feed and slots; absent fields decode as null and
 * empty.
 */
package feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.example.music.feed.SectionResponse")
data class SectionResponse(
    val feed: FeedView? = null,
    val slots: List<SlotView> = emptyList(),
)
