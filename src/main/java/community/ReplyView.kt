/*
 * Serializable reply record whose fields all have defaults; toView converts it into a
 * CommunityReply by flattening the nested author and reply-target views into plain fields.
 */
package community

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys fall back to empty strings, zero, false or null.
 */
@Serializable
@SerialName("com.fenridor.music.community.ReplyView")
data class ReplyView(
    val replyId: String = "",
    val content: String = "",
    val author: AuthorView? = null,
    val replyToCommentId: String = "",
    val replyToUser: ReplyToUserView? = null,
    val likeCount: Int = 0,
    val liked: Boolean = false,
    val createdAt: Long = 0L,
    val isAuthor: Boolean = false,
    val isCreator: Boolean = false,
) {
    /**
     * With no author, userId and nickname become empty strings while avatarUrl stays null; with no
     * replyToUser, both reply-target fields stay null; replyId becomes commentId.
     */
    fun toView(): CommunityReply = CommunityReply(
        commentId = replyId,
        userId = author?.userId.orEmpty(),
        nickname = author?.nickname.orEmpty(),
        avatarUrl = author?.avatarUrl,
        content = content,
        likeCount = likeCount,
        liked = liked,
        createdAtMs = createdAt,
        replyToCommentId = replyToCommentId,
        replyToUserId = replyToUser?.userId,
        replyToNickname = replyToUser?.nickname,
        isAuthor = isAuthor,
        isCreator = isCreator,
    )
}
