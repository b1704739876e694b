package app.comment.sheet

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.resources.DrawableIds
import app.resources.ResourceIds
import dialog.ToastController
import dialog.developerItemIndex
import community.TextLengthCounter

@Composable
private fun CommentBodyContent(
    commentCount: Int,
    comments: List<CommentUiModel>,
    canLoadMore: Boolean,
    listState: LazyListState,
    onCommentAction: (CommentUiModel, String, String) -> Unit,
    onReply: (String, String?) -> Unit,
    onPageEnd: () -> Unit,
    onItemClick: (String) -> Unit,
    onItemLongClick: (String) -> Unit,
    onDismissKeyboard: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered so the same source survives recomposition; it goes to the list's clickable with
    // no indication, so those taps show no ripple.
    val headerInteraction = remember { MutableInteractionSource() }

    Column(
        modifier = modifier
            .semantics { testTagsAsResourceId = true }
            .testTag("community_comments_panel"),
        verticalArrangement = Arrangement.Top,
    ) {
        // Header row: tapping it hides the keyboard; the close button sits at its end.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .padding(horizontal = 16.dp)
                .clickable(onClick = onDismissKeyboard)
                .testTag("community_comments_keyboard_dismiss"),
        ) {
            Text(
                text = stringResource(ResourceIds.comments_count, commentCount),
                modifier = Modifier.align(Alignment.Center),
                color = Color(0xFFE8E8E8),
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center,
            )
            // The 44dp box is the touch target around the 24dp icon, pinned to the row's end.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .size(44.dp)
                    .clickable(onClick = onClose)
                    .testTag("community_comments_close"),
                contentAlignment = Alignment.CenterEnd,
            ) {
                Icon(
                    painter = painterResource(DrawableIds.ic_close),
                    contentDescription = stringResource(ResourceIds.close_comments),
                    modifier = Modifier.size(24.dp),
                    tint = Color(0xFF7D7D7D),
                )
            }
        }
        // Weight 1 gives the list all the height left under the 48dp header.
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            // Taps on the list area outside the cards also hide the keyboard.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(
                        interactionSource = headerInteraction,
                        indication = null,
                        onClick = onDismissKeyboard,
                    )
                    .testTag("community_comments_list")
                    .developerItemIndex { itemKey ->
                        // Keys look like "comment-slot:<index>/..."; a slot past the end asks for the next page.
                        val p = itemKey.substringBefore('/').removePrefix("comment-slot:").toIntOrNull()
                        if (p != null && p >= comments.size) onPageEnd()
                        // Only indexes of loaded comments are reported; a negative index also maps
                        // to -1 without requesting a page.
                        p?.takeIf { index -> index in comments.indices } ?: -1
                    },
                state = listState,
                contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 78.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                // An empty list shows only the state text, with no pagination spacer after it.
                if (comments.isEmpty()) {
                    item(key = "comment-state") {
                        EmptyStateText(canLoadMore = canLoadMore)
                    }
                } else {
                    itemsIndexed(
                        items = comments,
                        key = { _, comment -> comment.commentKey() },
                    ) { _, comment ->
                        CommentReviewCard(
                            comment = comment,
                            onCommentAction = onCommentAction,
                            onDismissKeyboard = onDismissKeyboard,
                            onReply = onReply,
                            onItemClick = onItemClick,
                            onItemLongClick = onItemLongClick,
                        )
                    }
                    // The key includes the last comment's key, so appending a page changes it and
                    // Compose treats the spacer as a new item instead of reusing the old one.
                    item(key = "comments-pagination-${comments.lastOrNull()?.commentKey()}") {
                        LastCommentSpacer(comments = comments, onPageEnd = onPageEnd)
                    }
                }
            }
        }
    }
}

// Runs the action when the text passes the check, otherwise shows a toast.
private fun runOrToast(
    text: String,
    action: () -> Unit,
    toastController: ToastController?,
    toastMessage: String,
) {
    if (TextLengthCounter.isValid(text)) {
        action()
    } else {
        // With a null controller, invalid text is dropped with no feedback.
        toastController?.show(toastMessage, 3000L, "community_comment_toast")
    }
}

private fun clearTarget(state: MutableState<CommentModerationTarget?>) {
    assignTarget(state, null)
}

private fun selectTarget(
    target: CommentModerationTarget?,
    targetState: MutableState<CommentModerationTarget?>,
    pendingState: MutableState<CommentModerationTarget?>,
) {
    // The pending target is reset to null after the new target is stored, even when the new target
    // is null.
    storeTarget(targetState, target)
    assignTarget(pendingState, null)
}
