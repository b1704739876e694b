package community

/**
 * Replies are carried as [CommunityReply] entries; replyCount and replies default to none.
 */
data class CommunityComment(
    val id: String,
    val userId: String,
    val nickname: String,
    val avatarUrl: String?,
    val content: String,
    val likeCount: Int,
    val liked: Boolean,
    val createdAtMs: Long,
    val replyCount: Int = 0,
    val replies: List<CommunityReply> = emptyList(),
    val isAuthor: Boolean = false,
    val isCreator: Boolean = false,
)
