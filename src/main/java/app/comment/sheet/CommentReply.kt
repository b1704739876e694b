package app.comment.sheet

import androidx.compose.ui.graphics.Color

/**
 * One reply under a [Comment]. replyToName is the name shown as "replying to", and isNewComment
 * marks a reply posted in this session.
 */
data class CommentReply(
    val id: String,
    val userName: String,
    val time: String,
    val text: String,
    val likeCount: Int,
    val isLiked: Boolean,
    val replyToName: String?,
    val avatarUrl: String?,
    val randomColor: List<Color>,
    val isNewComment: Boolean,
    val isCreator: Boolean,
    val isOtherUser: Boolean,
    val isCurrentUser: Boolean,
)
