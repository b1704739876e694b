package community

import kotlinx.serialization.Serializable

@Serializable
private data class PostReplyResponse(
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
     * The parent id comes from the caller because the response carries none. A missing author
     * gives an empty id and nickname but a null avatar URL.
     */
    fun toUiModel(targetCommentId: String): CommunityReply = CommunityReply(
        commentId = commentId,
        authorUserId = author?.userId.orEmpty(),
        authorNickname = author?.nickname.orEmpty(),
        authorAvatarUrl = author?.avatarUrl,
        content = content,
        likeCount = likeCount,
        liked = liked,
        createdAt = createdAt,
        parentCommentId = targetCommentId,
        replyToUserId = replyToUser?.userId,
        replyToUserNickname = replyToUser?.nickname,
        isAuthor = isAuthor,
        isCreatorComment = isCreator,
    )
}
