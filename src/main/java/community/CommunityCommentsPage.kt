package community

/**
 * totalCount is a separate value, not derived from this page's comments size.
 */
data class CommunityCommentsPage(
    val totalCount: Int,
    val comments: List<Comment>,
    val nextCursor: String?,
    val hasMore: Boolean,
)
