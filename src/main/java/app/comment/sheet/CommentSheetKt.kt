package app.comment.sheet

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyKey

private val scrimColor = Color(0xFF020202)

private val scrimAlphaKey = SemanticsPropertyKey<Float>("CommentSheetScrimAlpha")

private val sampleComments = listOf(
    Comment(id = "1", author = "user_one", time = "1 day ago", text = "Sample comment body 1", 0, avatarColors = listOf(Color(0xFFB04CE6), Color(0xFFD16BFF))),
    Comment(id = "2", author = "creator_demo", time = "1 day ago", text = "This sounds polished.", 0, avatarColors = listOf(Color(0xFFFF6B6B), Color(0xFFB04CE6))),
)

@Composable
fun showCommentSheet(
    label: String,
    hint: String,
    count: Int,
    onClick: () -> Unit,
) {
    CommentActionRow(label, hint, count, onClick)
}

fun setSheetExpanded(state: MutableState<Boolean>, expanded: Boolean) {
    setSheetShown(state, expanded)
}

@Composable
fun renderComment(
    comment: Comment,
    text: String,
    onAction: (String, String, String) -> Unit,
    onPair: (String, String) -> Unit,
    onModerate: (CommentModerationTarget) -> Unit,
    onSecond: (String) -> Unit,
) {
    commentRow(comment, text, onAction, onPair, onModerate, onSecond)
}

@Composable
fun LazyCommentList(
    visibleCount: Int,
    comments: List<Comment>,
    expanded: Boolean,
    state: LazyListState,
    onAction: (String, String, String) -> Unit,
    onPair: (String, String) -> Unit,
    onDismiss: () -> Unit,
    onModerate: (CommentModerationTarget) -> Unit,
    onSecond: (String) -> Unit,
    onCancel: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier,
) {
    commentBody(
        visibleCount,
        comments,
        expanded,
        state,
        onAction,
        onPair,
        onDismiss,
        onModerate,
        onSecond,
        onCancel,
        onRetry,
        modifier,
    )
}

@Composable
fun CommentInputBar(
    text: String,
    hint: String,
    label: String,
    actionLabel: String,
    requester: FocusRequester,
    enabled: Boolean,
    onTextChange: (String) -> Unit,
    onSend: () -> Unit,
    onFocus: (Boolean) -> Unit,
    onCancel: () -> Unit,
    onClear: () -> Unit,
    modifier: Modifier,
) {
    CommentComposer(
        text,
        hint,
        label,
        actionLabel,
        requester,
        enabled,
        onTextChange,
        onSend,
        onFocus,
        onCancel,
        onClear,
        modifier,
    )
}

/**
 * Replies are shown in full when there are two or fewer; otherwise only one shows at first. For
 * example, replyCount 5 starts at 1, replyCount 2 starts at 2, and replyCount 0 starts at 0.
 */
private fun initialVisibleCount(comment: Comment): MutableState<Int> =
    mutableStateOf(if (comment.replyCount <= 2) comment.replyCount else 1)

private fun updateVisibleCountAndLoad(
    comment: Comment,
    onLoadMore: (String) -> Unit,
    count: MutableState<Int>,
) {
    // Each step reveals three more replies. The count is not capped at replyCount or at
    // replies.size.
    writeCount(count, readCount(count) + 3)
    // The check reads the new count, so it must run after the write. For example, 1 visible with 2
    // loaded becomes 4, which is more than 2, so onLoadMore is called.
    if (readCount(count) > comment.replies.size) {
        onLoadMore(comment.id)
    }
}

private fun notifyCommentStateChanged(comment: Comment, onChange: (CommentModerationTarget) -> Unit) {
    // A comment that can be neither deleted nor reported produces no callback at all.
    if (comment.canDelete || comment.canReport) {
        // A top-level comment passes its own id as both of the first two fields.
        onChange(
            CommentModerationTarget(
                comment.id,
                comment.id,
                comment.author,
                comment.canDelete,
                comment.canReport,
            ),
        )
    }
}

private fun readCount(state: MutableState<Int>): Int = state.value

private fun writeCount(state: MutableState<Int>, count: Int) {
    state.value = count
}

fun getCount(state: MutableState<Int>): Int = readCount(state)

private fun dispatchCommentPair(
    function: (String, String) -> Unit,
    comment: Comment,
) {
    // The comment id fills both arguments.
    function(comment.id, comment.id)
}

private fun dispatchCommentAction(
    function: (String, String, String) -> Unit,
    comment: Comment,
) {
    function(comment.id, comment.id, comment.author)
}

private fun dispatchReplyAction(
    function: (String, String, String) -> Unit,
    reply: CommentReply,
    text: String,
) {
    // A reply passes its own id, then the given text, then its author. A comment passes its id
    // twice instead.
    function(reply.id, text, reply.author)
}

private fun dispatchReplyText(
    function: (String, String) -> Unit,
    reply: CommentReply,
    text: String,
) {
    function(reply.id, text)
}

private fun dispatchCommentSecondaryAction(
    function: (String, String, String) -> Unit,
    comment: Comment,
) {
    function(comment.id, comment.id, comment.author)
}
