/*
 * Holds one page of community comments, with the total count and an optional cursor for
 * continuing.
 */
package community

data class CommunityCommentsPage(
    val totalCount: Int,
    val comments: List<CommunityComment>,
    val nextCursor: String?,
    val hasMore: Boolean,
)
