/*
 * Immutable value for one comment: its author, text, like state, loaded replies, display colors
 * and the paging fields for fetching more replies.
 */
package app.comments

import androidx.compose.ui.graphics.Color

data class AppComment(
    val commentId : String,
    val userId: String,
    val userName: String,
    val text: String,
    val time : String,
    val likeCount: Int,
    val liked : Boolean,
    val replyCount : Int,
    val replies: List<AppReply>,
    val avatarUrl: String?,
    val primaryColor: Color,
    val secondaryColor: Color,
    val repliesNextCursor: String? = null,
    val repliesHaveMore: Boolean = false,
    val creator: Boolean = false
)
