package app.comment.sheet

import androidx.compose.ui.graphics.Color

/**
 * One top-level comment as the comment sheet shows it, with its loaded replies and the viewer's
 * relation to its author. randomColor holds the two avatar placeholder colors.
 */
data class Comment(
    val id: String,
    val userName: String,
    val time: String,
    val text: String,
    val likeCount: Int,
    val isLiked: Boolean,
    val replyCount: Int,
    val replies: List<CommentReply>,
    val isExpanded: Boolean,
    val hasMoreReplies: Boolean,
    val avatarUrl: String?,
    val randomColor: List<Color>,
    val isCreator: Boolean,
    val isOtherUser: Boolean,
    val isCurrentUser: Boolean,
)
