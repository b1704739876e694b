/*
 * Maps a serialized comments page to its UI page model.
 */
package community

import kotlinx.serialization.Serializable

@Serializable
data class ListCommentsResponse(
    val totalCount: Int = 0,
    val items: List<CommentView> = emptyList(),
    val nextCursor: String? = null,
    val hasMore: Boolean = false,
) {
    /**
     * Converts each item in order and passes count, cursor and hasMore through unchanged.
     */
    fun toUiModel(): CommunityCommentsPage = CommunityCommentsPage(
        totalCount = totalCount,
        comments = items.map { it.toUiModel() },
        nextCursor = nextCursor,
        hasMore = hasMore,
    )
}
