/*
 * Renders a draggable bottom sheet around the comment list, placed vertically by the pixel value
 * in offsetState. Vertical drags accumulate into progressState while draggingState is true. When a
 * drag stops, the sheet either calls onDismiss or resets progress to zero. Submissions from the
 * list must pass canSubmit, and selecting a comment stores it in selectedTarget after onSelect
 * runs.
 */
package app.comment.sheet

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/**
 * The caller owns progressState, draggingState, submitCount and selectedTarget, and this class
 * writes to each of them.
 */
internal class SheetContent(
    private val offsetState: State<Float>,
    private val dragDisabled: Boolean,
    private val dismissThreshold: Float,
    private val onDismiss: () -> Unit,
    private val progressState: MutableFloatState,
    private val draggingState: MutableState<Boolean>,
    private val commentCount: Int,
    private val comments: List<Comment>,
    private val isRefreshing: Boolean,
    private val listState: LazyListState,
    private val canSubmit: Boolean,
    private val onSubmit: (String, String, String) -> Unit,
    private val onSignIn: () -> Unit,
    private val onCommentAction: (String, String) -> Unit,
    private val onLoadMore: () -> Unit,
    private val onCommentMenu: (String) -> Unit,
    private val onSelect: () -> Unit,
    private val submitCount: MutableIntState,
    private val selectedTarget: MutableState<CommentModerationTarget?>
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        val draggableState = rememberDraggableState { delta -> adjustDragOffset(progressState, delta) }
        // The offset comes before draggable and clip, so the touch area and the rounded top
        // corners move with the sheet. A height fraction of 0.656 gives about two thirds of the
        // parent.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.656f)
                .offset { sheetOffset(offsetState, this) }
                .draggable(
                    state = draggableState,
                    orientation = Orientation.Vertical,
                    enabled = !dragDisabled,
                    onDragStarted = { draggingState.value = true },
                    onDragStopped = { velocity ->
                        draggingState.value = false
                        // Dismiss when dragged past the threshold or flung fast enough; otherwise snap back.
                        if (progressState.value >= dismissThreshold || velocity > 1000f) {
                            // A downward fling faster than 1000 px per second dismisses even below
                            // the threshold, for example progress 40 with threshold 120.
                            onDismiss()
                        } else {
                            // Clears the accumulated drag progress so the next drag starts from
                            // zero.
                            progressState.value = 0f
                        }
                    }
                )
                .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                .background(Color(0xFF121212))
        ) {
            // onSelectReply gets onSelect directly, so selecting a reply records nothing in
            // selectedTarget.
            LazyCommentList(
                totalCount = commentCount,
                comments = comments,
                isRefreshing = isRefreshing,
                listState = listState,
                onSubmit = { targetId, rootCommentId, author ->
                    submitComment(canSubmit, onSubmit, onSignIn, submitCount, targetId, rootCommentId, author)
                },
                onAction = onCommentAction,
                onLoadMore = onLoadMore,
                onCommentMenu = onCommentMenu,
                onSelect = { comment -> selectComment(onSelect, selectedTarget, comment) },
                onSelectReply = onSelect,
                onClose = onDismiss,
                modifier = Modifier.fillMaxSize()
            )
        }
    }

    /**
     * Only the vertical part moves, rounded to whole pixels, so 12.6 becomes 13. The value is read
     * inside the offset lambda, so a change re-places the sheet without recomposing it.
     */
    private fun sheetOffset(offsetState: State<Float>, density: Density): IntOffset = IntOffset(0, offsetState.value.roundToInt())

    private fun submitComment(
        canSubmit: Boolean,
        onSubmit: (String, String, String) -> Unit,
        onSignIn: () -> Unit,
        submitCount: MutableIntState,
        targetId: String,
        rootCommentId: String,
        author: String
    ) {
        // When canSubmit is false, the comment is not sent and onSignIn runs instead, leaving
        // submitCount unchanged.
        if (canSubmit) {
            onSubmit(targetId, rootCommentId, author)
            // Incremented after onSubmit returns, one step for each accepted submission.
            submitCount.value = submitCount.value + 1
        }
        else onSignIn()
    }

    private fun selectComment(
        onSelect: () -> Unit,
        selectedTarget: MutableState<CommentModerationTarget?>,
        comment: CommentModerationTarget
    ) {
        // onSelect runs before selectedTarget is set, so code inside onSelect still sees the
        // previous target.
        onSelect()
        selectedTarget.value = comment
    }

    private fun adjustDragOffset(progressState: MutableFloatState, delta: Float) {
        // Floored so progress never goes negative: 10 with delta -25 gives 0 rather than -15,
        // while 10 with delta 25 gives 35.
        progressState.value = (progressState.value + delta).coerceAtLeast(0f)
    }
}
