/*
 * Builds one lazy-list row: it takes the comment at the given index, wraps each callback so that
 * onDismiss runs before it, and passes these with a slot label to renderComment.
 */
package app.comment.sheet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class CommentSlotItem(
    private val comments: List<Comment>,
    private val slotContent: (String, String, String) -> Unit,
    private val onDismiss: () -> Unit,
    private val onReply: (String, String) -> Unit,
    private val onTextChanged: (String) -> Unit,
    private val onItemClick: (CommentModerationTarget) -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within comments, or the list lookup throws.
        val comment = comments[index]
        val content = "comment-slot:$index"
        // remember is keyed on both lambdas, so each wrapper is rebuilt only when one of them
        // changes.
        val handleReply = remember(onDismiss, onReply) { OnReplyHandler(onDismiss, onReply) }
        val handleText = remember(onDismiss, onTextChanged) { InputChangeHandler(onDismiss, onTextChanged) }
        val handleItem = remember(onDismiss, onItemClick) { ItemClickHandler(onDismiss, onItemClick) }
        renderComment(
            comment,
            content,
            slotContent,
            handleReply,
            handleText,
            handleItem
        )
    }
}
