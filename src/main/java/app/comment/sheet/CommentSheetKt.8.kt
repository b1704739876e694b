package app.comment.sheet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.design.AppShapes
import app.resources.AppStrings
import dialog.keyedInteraction
import dialog.markInteractive

// This excerpt of CommentSheetKt.kt holds the comment row composable, which lays out
// a comment, its meta line and its replies, and wires up their callbacks.
// Used here, declared in other parts:
//   private fun dispatchCommentAction(onAction: (String, String, String) -> Unit, comment: Comment)
//   private fun dispatchCommentSecondaryAction(onAction: (String, String, String) -> Unit, comment: Comment)
//   private fun dispatchCommentPair(onPair: (String, String) -> Unit, comment: Comment)
//   private fun updateVisibleCountAndLoad(comment: Comment, onLoadMore: (String) -> Unit, visibleCount: MutableState<Int>)
//   private fun notifyCommentStateChanged(comment: Comment, onStateChanged: (String) -> Unit)
//   private fun initialVisibleCount(comment: Comment): MutableState<Int>
//   private fun readCount(visibleCount: MutableState<Int>): Int
//   fun getCount(visibleCount: MutableState<Int>): Int
//   fun setIndex(visibleCount: MutableState<Int>, index: Int)
//   private fun AuthorLine(authorName: String, isVerified: Boolean)
//   private fun commentAvatar(id: String, avatarUrl: String, size: Int, label: String?, modifier: Modifier?)
//   by name only: CommentMetaRow, ReplyRow

private val CommentSheetBackground = Color(0xFF020202)

private val CommentSheetScrimAlpha = SemanticsPropertyKey<Float>("CommentSheetScrimAlpha")

/**
 * Lays out one comment, its meta line, its visible replies and an optional "view replies" link;
 * all user actions go out through the callbacks.
 */
@Composable
private fun commentRow(
    comment: Comment,
    rowKey: String,
    onAction: (String, String, String) -> Unit,
    onPair: (String, String) -> Unit,
    onLoadMore: (String) -> Unit,
    onStateChanged: (String) -> Unit,
) {
    // Keyed on comment.id, so the count resets for a different comment but survives recreation and
    // process restore.
    val visibleCount = rememberSaveable(comment.id) { initialVisibleCount(comment) }
    // Expand the visible replies so that the last highlighted reply is shown.
    val highlightSignature = comment.replies.map { it.id to it.isHighlighted }
    // Keyed on the (id, highlighted) pairs, so this reruns when replies change order or a
    // highlight flag flips.
    LaunchedEffect(highlightSignature) {
        // indexOfLast gives -1 when nothing is highlighted, so this is 0 and never expands; a
        // highlight at index 4 needs 5 visible.
        val highlightedCount = comment.replies.indexOfLast { it.isHighlighted } + 1
        // Only grows the count, so replies the user already expanded are never hidden again.
        if (highlightedCount > getCount(visibleCount)) {
            setIndex(visibleCount, highlightedCount)
        }
    }
    // Load replies when none are loaded yet, or when a small reply count is only partly loaded.
    LaunchedEffect(comment.replyLimit, comment.replies.size) {
        // With replyLimit 2 and one reply loaded this loads; with replyLimit 5 and 3 loaded it
        // waits for the link. A limit of 0 never loads.
        val shouldLoadFirst = comment.replyLimit > 0 &&
            (comment.replies.isEmpty() || (comment.replyLimit <= 2 && comment.replies.size < comment.replyLimit))
        if (shouldLoadFirst) {
            onLoadMore(comment.id)
        }
    }
    val visibleReplies = comment.replies.take(readCount(visibleCount))
    // True while either the shown count or the loaded list is below replyLimit.
    val canLoadMore = readCount(visibleCount) < comment.replyLimit || comment.replies.size < comment.replyLimit
    // A closed reply list keeps the link visible even when nothing is left to load.
    val showViewReplies = comment.repliesClosed || canLoadMore
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth()
                .testTag("community_comment_row")
                .keyedInteraction(rowKey)
                .markInteractive()
                .combinedClickable(
                    onClick = { dispatchCommentAction(onAction, comment) },
                    onLongClick = { notifyCommentStateChanged(comment, onStateChanged) },
                ),
            verticalAlignment = Alignment.Top,
        ) {
            commentAvatar(
                id = comment.id,
                avatarUrl = comment.avatarUrl,
                size = 30,
            )
            Spacer(Modifier.width(10.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                AuthorLine(comment.authorName, comment.isVerified)
                Text(
                    text = comment.body,
                    color = Color(0xFFE8E8E8),
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                )
                CommentMetaRow(
                    key = rowKey,
                    timeLabel = comment.timeLabel,
                    isLiked = comment.isLiked,
                    likesLabel = comment.replyCount,
                    onLike = { dispatchCommentSecondaryAction(onAction, comment) },
                    onOption = { dispatchCommentPair(onPair, comment) },
                )
            }
        }
        if (visibleReplies.isNotEmpty()) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(start = 40.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Reply keys are built from the slot position, not the reply id, so a key stays
                // with its place in the list.
                visibleReplies.forEachIndexed { index, reply ->
                    ReplyRow(
                        reply = reply,
                        rowKey = "$rowKey/reply-slot:$index",
                        parentId = comment.id,
                        onAction = onAction,
                        onPair = onPair,
                        onStateChanged = onStateChanged,
                    )
                }
            }
        }
        if (showViewReplies) {
            Row(
                modifier = Modifier.fillMaxWidth()
                    .testTag("community_comment_replies")
                    .keyedInteraction(rowKey)
                    .padding(start = 37.dp)
                    .clickable { updateVisibleCountAndLoad(comment, onLoadMore, visibleCount) },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Box(
                    modifier = Modifier.width(36.5.dp)
                        .height(0.5.dp)
                        .background(Color(0xFF222222), AppShapes.defaultShape()),
                )
                // Counts from whichever is smaller, shown or loaded: limit 10, 3 shown, 5 loaded
                // gives 7. Clamped so that more loaded replies than the limit reads as 0, not a
                // negative number.
                val remaining = (comment.replyLimit - minOf(readCount(visibleCount), comment.replies.size)).coerceAtLeast(0)
                val viewReplies = stringResource(AppStrings.view_replies, remaining)
                Text(
                    text = viewReplies,
                    color = Color(0xFF7D7D7D),
                    fontSize = 11.sp,
                    lineHeight = 15.4.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 0.22.sp,
                )
            }
        }
    }
}
