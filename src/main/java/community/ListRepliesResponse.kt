/*
 * Holds one serialized page of replies and converts it into a CommunityRepliesPage.
 */
package community

import kotlinx.serialization.Serializable

/** A page of replies. */
@Serializable
data class ListRepliesResponse(
    val items: List<ReplyView> = emptyList(),
    val nextCursor: String? = null,
    val hasMore: Boolean = false,
) {
    /**
     * Converts each item with toView in order and copies nextCursor and hasMore unchanged, so
     * empty items give an empty replies list.
     */
    fun toRepliesPage(): CommunityRepliesPage = CommunityRepliesPage(
        replies = items.map { it.toView() },
        nextCursor = nextCursor,
        hasMore = hasMore,
    )
}
