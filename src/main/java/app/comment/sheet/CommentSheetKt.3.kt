package app.comment.sheet

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.design.HHBottomSheet
import app.image.CachedAsyncImageNamed
import app.resources.AppStrings
import app.resources.DrawableIds
import kotlinx.coroutines.launch

private val scrimColor = Color(0xFF020202)

val scrimAlphaKey = SemanticsPropertyKey<Float>("CommentSheetScrimAlpha")

@Composable
private fun CommentActionSheet(
    comment: CommentModerationTarget,
    onDismiss: () -> Unit,
    onDelete: () -> Unit,
    onReport: suspend () -> Unit,
) {
    // Set before the hide animation starts, so a scrim tap or back press during the report flow
    // does not call onDismiss a second time.
    var sheetShown by remember { mutableStateOf(false) }

    HHBottomSheet(
        // Dismiss requests are ignored while the report flow is closing the sheet.
        onDismissRequest = { if (!sheetShown) onDismiss() },
        scrimVisible = true,
        containerColor = Color(0xFF121212),
        scrimColor = Color.Black.copy(alpha = 0.55f),
        topCornerRadius = 16,
        showDragHandle = false,
        maxHeight = Dp.Unspecified,
        scrimTestTag = "community_comment_actions_backdrop",
    ) { sheetState ->
        val scope = rememberCoroutineScope()

        // The navigation bar inset is applied between the two paddings, so the 12dp bottom gap
        // sits above the system bar, not behind it.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp)
                    .navigationBarsPadding()
                    .padding(bottom = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // If the target allows neither delete nor report, the sheet still opens but shows only
            // its padding.
            if (comment.canDelete) {
                CommentSheetRow(
                    testTag = "community_comment_delete",
                    label = stringResource(AppStrings.commentDelete),
                    iconDrawableRes = DrawableIds.iconDelete,
                    onClick = onDelete,
                )
            }
            if (comment.canReport) {
                CommentSheetRow(
                    testTag = "community_comment_report",
                    label = stringResource(AppStrings.commentReport),
                    iconDrawableRes = DrawableIds.iconReport,
                    onClick = {
                        sheetShown = true
                        scope.launch {
                            // Order matters: the sheet animates out, then is dismissed, and only
                            // then does the report flow run. The flag is cleared only after
                            // onReport returns.
                            sheetState.hide()
                            onDismiss()
                            onReport()
                            sheetShown = false
                        }
                    },
                )
            }
        }
    }
}

@Composable
private fun CommentAvatar(
    contentDescription: String?,
    url: String?,
    sizeDp: Int,
    cacheKey: String = "comment-avatar",
    modifier: Modifier = Modifier,
) {
    val fallback = painterResource(DrawableIds.avatarPlaceholder)
    val shape = CircleShape
    Box(
        modifier =
            modifier
                .size(sizeDp.dp)
                .clip(shape)
                .background(Color(0xFF27272A)),
    ) {
        // A null, empty or whitespace-only url shows the placeholder without starting a load. The
        // trimmed value is what gets loaded.
        val trimmedUrl = url?.trim() ?: ""
        if (trimmedUrl.isEmpty()) {
            // This image is not announced to accessibility services, even when a
            // contentDescription is given. Only the remote image uses it.
            Image(
                painter = fallback,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // The fallback painter also acts as the placeholder while the remote image loads.
            // Every avatar shares the "comment-avatar" cache key unless the caller passes its own.
            CachedAsyncImageNamed(
                imageUrl = trimmedUrl,
                cacheKey = cacheKey,
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                placeholder = fallback,
            )
        }
    }
}

@Composable
private fun CommentBody(
    commentCount: Int,
    comments: List<Any?>,
    isLoadingMore: Boolean,
    listState: LazyListState,
    onCommentAction: (Any?, Any?, Any?) -> Unit,
    onReplyAction: (Any?, Any?) -> Unit,
    onLoadMore: () -> Unit,
    onAuthorClick: (Any?) -> Unit,
    onMoreClick: (Any?) -> Unit,
    onRetry: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    commentBodyContentWrapper(
        commentCount,
        comments,
        isLoadingMore,
        listState,
        onCommentAction,
        onReplyAction,
        onLoadMore,
        onAuthorClick,
        onMoreClick,
        onRetry,
        onClose,
        modifier,
    )
}
