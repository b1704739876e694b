package app.comment.sheet

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.resources.AppStrings
import dialog.markAsDeveloperInteractiveElement
import dialog.withDeveloperSelectableKey

@Composable
private fun ReplyRow(
    reply: CommentReply,
    commentId: String,
    rootCommentId: String,
    onLikeToggle: (CommentReply, String, Boolean) -> Unit,
    onReply: (CommentReply, String) -> Unit,
    onModerationEvent: (CommentActionsRequest) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("community_comment_row")
            .withDeveloperSelectableKey(commentId)
            .markAsDeveloperInteractiveElement()
            .combinedClickable(
                onLongClick = { dispatchReplyEvent(reply, rootCommentId = rootCommentId, onModerationEvent = onModerationEvent) },
                onClick = { dispatchReplyAction(onLikeToggle, reply, rootCommentId) },
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        SheetAvatar(reply.id, reply.author, 24)
        Spacer(modifier = Modifier.width(10.dp))
        // weight(1f) gives the text column the width left after the avatar and spacer.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            AuthorLine(
                author = reply.author,
                isVerified = reply.isVerified,
            )
            // With no replyTo the prefix is empty, and only the body is shown.
            val prefix = reply.replyTo?.let { replyTarget ->
                stringResource(AppStrings.REPLYING_TO, replyTarget)
            }.orEmpty()
            val replyTarget = reply.replyTo
            // The reply target is highlighted inside the prefix text only.
            val targetStart = replyTarget
                ?.let(prefix::indexOf)
                ?.takeIf { it >= 0 } ?: -1

            Text(
                text = buildAnnotatedString {
                    append(prefix)
                    // The style range is valid only because the prefix is appended first, at
                    // offset 0, so indices into prefix match the builder. The body never gets the
                    // grey span.
                    if (targetStart >= 0 && replyTarget != null) {
                        addStyle(
                            SpanStyle(color = Color(0xFF7D7D7D)),
                            start = targetStart,
                            end = targetStart + replyTarget.length,
                        )
                    }
                    // No separator is added between prefix and body, so any spacing must come from
                    // the string resource.
                    append(reply.body)
                },
                color = Color(0xFFE8E8E8),
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
            CommentMetaRow(
                commentId,
                reply.timeLabel,
                reply.isEdited,
                reply.likeCount,
                { invokeCallback(onLikeToggle, reply, rootCommentId) },
                { dispatchReplyText(onReply, reply, rootCommentId) },
            )
        }
    }
}

// Only replies the user owns or may report open the moderation actions.
private fun dispatchReplyEvent(
    reply: CommentReply,
    rootCommentId: String,
    onModerationEvent: (CommentActionsRequest) -> Unit,
) {
    // When neither flag is set, a long press does nothing.
    if (reply.isOwner || reply.canReport) {
        onModerationEvent(
            CommentActionsRequest(reply.id, rootCommentId, reply.author, reply.isOwner, reply.canReport)
        )
    }
}
