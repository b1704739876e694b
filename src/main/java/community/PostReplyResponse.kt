/*
 * Maps a serialized reply to the UI reply model.
 */
package community

import kotlinx.serialization.Serializable

@Serializable
internal data class PostReplyResponse(
    val commentId: String = "",
    val content: String = "",
    val author: AuthorView? = null,
    val replyToUser: ReplyToUserView? = null,
    val likeCount: Int = 0,
    val liked: Boolean = false,
    val createdAt: Long = 0,
    val isAuthor: Boolean = false,
    val isCreator: Boolean = false,
) {
    /**
     * targetCommentId is supplied by the caller rather than read from the response. A missing
     * author yields empty user id and nickname but a null avatar; a missing replyToUser leaves
     * both reply-to fields null.
     */
    fun toUiModel(targetCommentId: String): CommunityReply = CommunityReply(
        commentId = commentId,
        userId = author?.userId.orEmpty(),
        nickname = author?.nickname.orEmpty(),
        avatarUrl = author?.avatarUrl,
        content = content,
        likeCount = likeCount,
        liked = liked,
        createdAtMs = createdAt,
        replyToCommentId = targetCommentId,
        replyToUserId = replyToUser?.userId,
        replyToNickname = replyToUser?.nickname,
        isAuthor = isAuthor,
        isCreator = isCreator,
    )
}
