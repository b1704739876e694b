/*
 * Immutable display model for one reply: its author, text, like state, optional reply target and
 * avatar, two colors and session/creator flags.
 */
package app.comments

import androidx.compose.ui.graphics.Color

data class AppReply(
    val id: String,
    val userId: String,
    val name: String,
    val text: String,
    val time: String,
    val likeCount: Int,
    val liked: Boolean,
    val replyToName: String?,
    val avatarUrl: String?,
    val color0: Color,
    val color1: Color,
    val isSessionNew: Boolean = false,
    val isCreator: Boolean = false,
)
