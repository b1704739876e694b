/*
 * A song's counts, the user's like and dislike flags, and one paged batch of comments.
 */
package community

data class SongInteractionSummary(
    val playCount: Int,
    val likeCount: Int,
    val commentCount: Int,
    val liked: Boolean,
    val disliked: Boolean,
    val comments: List<CommunityComment>,
    val commentTotalCount: Int,
    val nextCursor: String?,
    val hasMore: Boolean,
)
