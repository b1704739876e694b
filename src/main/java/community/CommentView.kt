package community

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 评论条目（评论列表项，可带回复列表）。
 */
@Serializable
@SerialName("com.example.music.community.CommentView")
data class CommentView(
    val commentId: String = "",
    val content: String = "",
    val author: AuthorView? = null,
    val likeCount: Int = 0,
    val liked: Boolean = false,
    val createdAt: Long = 0L,
    val replyCount: Int = 0,
    val replies: List<ReplyView> = emptyList(),
    val isAuthor: Boolean = false,
    val isCreator: Boolean = false,
) {
    /** 映射为 [CommunityComment] UI Model；缺少作者时 userId / nickname 为空串。 */
    fun toUiModel(): CommunityComment = CommunityComment(
        id = commentId,
        userId = author?.userId ?: "",
        nickname = author?.nickname ?: "",
        avatarUrl = author?.avatarUrl,
        content = content,
        likeCount = likeCount,
        liked = liked,
        createdAtMs = createdAt,
        replyCount = replyCount,
        replies = replies.map { it.toView() },
        isAuthor = isAuthor,
        isCreator = isCreator,
    )
}
