package app.comments

import androidx.compose.ui.graphics.Color

/**
 * Data class equality and copy() cover every field, including the nested replies list.
 */
data class AppComment(
    val id : String,
    val userId: String,
    val name: String,
    val text: String,
    val time : String,
    val likeCount: Int,
    val liked : Boolean,
    val replyCount : Int,
    val replies: List<AppComment>,
    val avatarUrl: String?,
    val c0: Color,
    val c1: Color,
    val repliesNextCursor: String? = null,
    val repliesHaveMore: Boolean = false,
    val isCreator: Boolean = false
)
