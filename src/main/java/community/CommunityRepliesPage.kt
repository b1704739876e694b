/*
 * Holds one page of replies plus the cursor and flag for paging onward.
 */
package community

data class CommunityRepliesPage(
    val replies: List<CommunityReply>,
    val nextCursor: String?,
    val hasMore: Boolean,
)
