/*
 * Renders the comment sheet for the current thread while the panel state says it is open. It maps
 * panel state into the sheet's display models and wires the sheet's callbacks to the comment
 * manager. Opening the sheet or switching threads runs two effects keyed on threadId. One logs a
 * comment event and then loads comments. The other records the open time and hands it to
 * CommentCloseEffect, which logs the close with the elapsed duration. Input text lives in the
 * shared panel state and is written back directly from the sheet.
 */
package app.community.comments

import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.Color
import app.analytics2.AnalyticsEvents
import app.analytics.PageTracker
import app.analytics2.TelemetryHub
import app.comment.sheet.Comment
import app.comment.sheet.CommentReply
import app.comment.sheet.CommentSheet
import app.comments.CommentManager
import app.comments.CommentPanelState

/**
 * sourceTag and profileAvatarCacheIdentity pass straight through as the composer's avatar URL and
 * its cache identity, and onReportRequested is forwarded unchanged as the report callback.
 */
@Composable
internal fun AppCommentsSheet(
    comments: CommentPanelState,
    coordinator: CommentManager,
    sourceTag: String?,
    profileAvatarCacheIdentity: String,
    inputEnabled: Boolean,
    onReportRequested: (String, String) -> Unit,
) {
    // The sheet is shown only while comments.isSheetOpen is true. Returning early drops the
    // effects below from composition, so the close event is logged at that point.
    if (!comments.isSheetOpen) return

    // Logs how long the sheet stayed open once the thread changes or the sheet leaves composition.
    DisposableEffect(coordinator.threadId) {
        // The timestamp is taken inside the effect, so each new threadId restarts the duration.
        // The previous thread's CommentCloseEffect is disposed first and reports its own time.
        val openedAt = SystemClock.elapsedRealtime()
        // The returned object's dispose is what Compose calls on key change or on leaving
        // composition.
        CommentCloseEffect(coordinator, openedAt)
    }

    // Because the key is threadId, this runs once per thread while the sheet stays open. Closing
    // and reopening the sheet relaunches it, so the event is logged and comments reload again.
    LaunchedEffect(coordinator.threadId) {
        TelemetryHub.instance.track(
            AnalyticsEvents.commentEvent(
                kind = "comment",
                targetId = coordinator.threadId,
                context = PageTracker.instance.currentContext,
            )
        )
        // The open event is tracked before loading starts, so it is logged for each launch
        // regardless of how loading turns out.
        coordinator.loadComments()
    }

    // The item list is remapped on every recomposition. A comment is expanded only when its flags
    // entry is exactly true, so a missing entry means collapsed. replyingTo is null when nothing is
    // selected.
    CommentSheet(
        onDismiss = coordinator::resetComposer,
        totalCount = comments.commentCount,
        items = comments.items.map { comment ->
            Comment(
                id = comment.commentId,
                userName = comment.userName,
                time = comment.time,
                text = comment.text,
                likeCount = comment.likeCount,
                isLiked = comment.liked,
                replyCount = comment.replyCount,
                replies = comment.replies.map { reply ->
                    CommentReply(
                        id = reply.id,
                        userName = reply.name,
                        time = reply.time,
                        text = reply.text,
                        likeCount = reply.likeCount,
                        isLiked = reply.liked,
                        replyToName = reply.replyToName,
                        avatarUrl = reply.avatarUrl,
                        randomColor = listOf(reply.color0, reply.color1),
                        isNewComment = reply.isSessionNew,
                        isCreator = reply.isCreator,
                        isOtherUser = coordinator.isOtherUser(reply.userId),
                        isCurrentUser = coordinator.isCurrentUser(reply.userId),
                    )
                },
                isExpanded = comments.flags[comment.commentId] == true,
                hasMoreReplies = comment.repliesHaveMore,
                avatarUrl = comment.avatarUrl,
                randomColor = listOf(comment.primaryColor, comment.secondaryColor),
                isCreator = comment.creator,
                isOtherUser = coordinator.isOtherUser(comment.userId),
                isCurrentUser = coordinator.isCurrentUser(comment.userId),
            )
        },
        isLoading = comments.isLoading,
        commentInput = comments.text,
        avatarUrl = sourceTag,
        avatarCacheIdentity = profileAvatarCacheIdentity,
        submissionCount = comments.submissionCount,
        currentPage = comments.page,
        replyingTo = comments.selected?.author,
        onInputChanged = { comments.text = it },
        isInputEnabled = inputEnabled,
        onRequestLogin = coordinator::requireLogin,
        onSubmitComment = coordinator::submitComment,
        onClearReplyTo = coordinator::clearReplyTarget,
        onReplyComment = coordinator::setReplyTarget,
        onLikeComment = coordinator::vote,
        onLoadMore = coordinator::loadMoreComments,
        onExpandReplies = coordinator::expandReplies,
        onReportComment = onReportRequested,
        onDeleteComment = coordinator::deleteComment,
        onInputFocused = coordinator::onInputFocus,
    )
}
