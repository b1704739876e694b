/*
 * Immutable value for one community reply; replyToCommentId is always present, while the
 * replied-to user and nickname may be null.
 */
package community

data class CommunityReply(
    val commentId: String,
    val userId: String,
    val nickname: String,
    val avatarUrl: String?,
    val content: String,
    val likeCount: Int,
    val liked: Boolean,
    val createdAtMs: Long,
    val replyToCommentId: String,
    val replyToUserId: String?,
    val replyToNickname: String?,
    val isAuthor: Boolean,
    val isCreator: Boolean,
)
