/*
 * Builds a full-screen comment sheet in Compose. CommentSheet holds the sheet's state: the
 * long-pressed moderation target, the target awaiting delete confirmation, drag and scrim values,
 * focus and list position. It opens its transition on first composition and calls onDismiss once a
 * close has settled. It hands that state to CommentSheetContent inside a dialog, then layers
 * CommentActionSheet over it while a target is set and HHConfirmDialog while a delete waits for
 * confirmation. CommentBodyContent lays out the header and the lazy list, and commentRow draws
 * each comment with its replies, keeping a saved count of visible replies and asking onLoadMore
 * for more.
 */
package app.comment.sheet

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.resources.ResourceIds
import dialog.ConsentKind
import dialog.DeveloperInteractionHost
import dialog.HHConfirmDialog
import dialog.LocalToastController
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import app.design.HHBottomSheet
import app.image.CachedAsyncImage as CachedAsyncImageNamed
import app.resources.AppStrings
import app.resources.DrawableIds
import kotlinx.coroutines.launch
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import dialog.ToastController
import dialog.findItemIndex as developerItemIndex
import community.TextLengthCounter
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.graphics.Brush
import dialog.DeveloperInteractionModifiers
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.focus.FocusState
import dialog.InputObserver
import dialog.keyedInteraction
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.width
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import dialog.markInteractive as markAsDeveloperInteractiveElement
import dialog.keyedInteraction as withDeveloperSelectableKey
import androidx.compose.runtime.saveable.rememberSaveable
import app.design.AppShapes
import dialog.markInteractive

internal val scrimColor = Color(0xFF020202)

/**
 * Semantics key under which a Float scrim alpha can be published in the semantics tree, where UI
 * tests can read it.
 */
internal val scrimAlphaKey = SemanticsPropertyKey<Float>("CommentSheetScrimAlpha")

/**
 * Default items for CommentSheet. Both entries have isOtherUser true and isCurrentUser false, so a
 * long press on either gives a target that may be reported but not deleted. The second entry
 * passes isCreator true to AuthorLine.
 */
private val sampleComments = listOf(
    Comment(id = "1", userName = "user_one", time = "1 day ago", text = "Sample comment body 1", likeCount = 0, isLiked = false, replyCount = 0, replies = emptyList(), isExpanded = false, hasMoreReplies = false, avatarUrl = null, randomColor = listOf(Color(0xFFB04CE6), Color(0xFFD16BFF)), isCreator = false, isOtherUser = true, isCurrentUser = false),
    Comment(id = "2", userName = "creator_demo", time = "1 day ago", text = "This sounds polished.", likeCount = 0, isLiked = false, replyCount = 0, replies = emptyList(), isExpanded = false, hasMoreReplies = false, avatarUrl = null, randomColor = listOf(Color(0xFFFF6B6B), Color(0xFFB04CE6)), isCreator = true, isOtherUser = true, isCurrentUser = false),
)

/**
 * Passes its four arguments by position to CommentActionRow, so what each one means there follows
 * that function's parameter order rather than these names.
 */
@Composable
fun showCommentSheet(
    label: String,
    hint: String,
    count: Int,
    onClick: () -> Unit,
) {
    CommentActionRow(label, hint, count, onClick)
}

/**
 * Any composable that reads state.value recomposes after this write; nothing else is changed.
 */
fun setSheetExpanded(state: MutableState<Boolean>, expanded: Boolean) {
    state.value = expanded
}

/**
 * Forwards to commentRow by position. text becomes the row key used for interaction keys and
 * reply-slot keys, onSecond becomes the reply loader called with a comment id, and onModerate
 * receives the long-press moderation targets.
 */
@Composable
internal fun renderComment(
    comment: Comment,
    text: String,
    onAction: (String, String, String) -> Unit,
    onPair: (String, String) -> Unit,
    onSecond: (String) -> Unit,
    onModerate: (CommentModerationTarget) -> Unit,
) {
    commentRow(comment, text, onAction, onPair, onSecond, onModerate)
}

@Composable
internal fun LazyCommentList(
    totalCount: Int,
    comments: List<Comment>,
    isRefreshing: Boolean,
    listState: LazyListState,
    onSubmit: (String, String, String) -> Unit,
    onAction: (String, String) -> Unit,
    onLoadMore: () -> Unit,
    onCommentMenu: (String) -> Unit,
    onSelect: (CommentModerationTarget) -> Unit,
    onSelectReply: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier,
) {
    // Arguments pass by position through CommentBody into CommentBodyContent. onSubmit ends up as
    // the three-string comment action and onAction as the two-string action. onCommentMenu becomes
    // the item-click handler, onSelect the long-press handler and onSelectReply the
    // keyboard-dismiss handler. isRefreshing becomes the flag that picks the alternate empty-state
    // text.
    CommentBody(
        totalCount,
        comments,
        isRefreshing,
        listState,
        onSubmit,
        onAction,
        onLoadMore,
        onCommentMenu,
        onSelect,
        onSelectReply,
        onClose,
        modifier,
    )
}

@Composable
fun CommentInputBar(
    text: String,
    avatarUrl: String?,
    avatarCacheKey: String?,
    replyingTo: String?,
    requester: FocusRequester,
    enabled: Boolean,
    onTextChange: (String) -> Unit,
    onSend: () -> Unit,
    onFocus: (Boolean) -> Unit,
    onLockedBarClick: () -> Unit,
    onKeyboardDismiss: () -> Unit,
    modifier: Modifier,
) {
    // Forwards every argument by position to CommentComposer, where enabled arrives as canSend and
    // onFocus as onFocusChanged.
    CommentComposer(
        text,
        avatarUrl,
        avatarCacheKey,
        replyingTo,
        requester,
        enabled,
        onTextChange,
        onSend,
        onFocus,
        onLockedBarClick,
        onKeyboardDismiss,
        modifier,
    )
}

/**
 * Shows every reply when there are at most two, otherwise starts with one: replyCount 0 gives 0, 2
 * gives 2 and 5 gives 1. It returns a fresh state object, which commentRow keeps with
 * rememberSaveable.
 */
private fun initialVisibleCount(comment: Comment): MutableState<Int> =
    mutableStateOf(if (comment.replyCount <= 2) comment.replyCount else 1)

/**
 * Handles the view-replies link: the visible count grows by three, and if it now exceeds the
 * loaded replies, the comment id goes to onLoadMore. From 1 visible with 3 loaded, the count
 * becomes 4 and a load is requested. With 5 loaded, it becomes 4 and only the shown list grows.
 */
private fun updateVisibleCountAndLoad(
    comment: Comment,
    onLoadMore: (String) -> Unit,
    count: MutableState<Int>,
) {
    writeCount(count, readCount(count) + 3)
    if (readCount(count) > comment.replies.size) {
        onLoadMore(comment.id)
    }
}

/**
 * Builds the long-press moderation target for a top-level comment, whose root id is its own id.
 * canReport follows isOtherUser and canDelete follows isCurrentUser. When neither flag is set, the
 * callback is not called and no action sheet opens.
 */
private fun notifyCommentStateChanged(comment: Comment, onChange: (CommentModerationTarget) -> Unit) {
    if (comment.isCurrentUser || comment.isOtherUser) {
        onChange(
            CommentModerationTarget(
                id = comment.id,
                rootCommentId = comment.id,
                author = comment.userName,
                canReport = comment.isOtherUser,
                canDelete = comment.isCurrentUser,
            ),
        )
    }
}

private fun readCount(state: MutableState<Int>): Int = state.value

private fun writeCount(state: MutableState<Int>, count: Int) {
    state.value = count
}

fun getCount(state: MutableState<Int>): Int = readCount(state)

/**
 * Sends the comment id as both the id and the root id, because a top-level comment is its own
 * root. commentRow uses this for the like button.
 */
private fun dispatchCommentPair(
    function: (String, String) -> Unit,
    comment: Comment,
) {
    function(comment.id, comment.id)
}

/**
 * Sends (id, root id, author), with the id doubling as the root id. commentRow calls this when the
 * comment row itself is tapped.
 */
private fun dispatchCommentAction(
    function: (String, String, String) -> Unit,
    comment: Comment,
) {
    function(comment.id, comment.id, comment.userName)
}

/**
 * Sends the reply id, then the text argument, then the reply author. ReplyRow passes the root
 * comment id as text, so a tapped reply yields (reply id, root id, author), the same shape a
 * tapped comment yields.
 */
private fun dispatchReplyAction(
    function: (String, String, String) -> Unit,
    reply: CommentReply,
    text: String,
) {
    function(reply.id, text, reply.userName)
}

/**
 * Sends (reply id, text). ReplyRow passes the root comment id as text, which matches the (id, root
 * id) shape that dispatchCommentPair sends for comments.
 */
private fun dispatchReplyText(
    function: (String, String) -> Unit,
    reply: CommentReply,
    text: String,
) {
    function(reply.id, text)
}

/**
 * Sends the same values as dispatchCommentAction. commentRow uses it for the Reply label, so
 * tapping the row and tapping Reply reach onAction with identical arguments.
 */
private fun dispatchCommentSecondaryAction(
    function: (String, String, String) -> Unit,
    comment: Comment,
) {
    function(comment.id, comment.id, comment.userName)
}

/**
 * The comment sheet shown over the player: the comment list in a draggable sheet, the input bar,
 * the long-press action sheet and the delete confirmation. All data and actions come from the
 * caller.
 */
@Composable
fun CommentSheet(
    onDismiss: () -> Unit,
    totalCount: Int = 146,
    items: List<Comment> = sampleComments,
    isLoading: Boolean = false,
    commentInput: String = "",
    avatarUrl: String? = null,
    avatarCacheIdentity: String = "comment-input-avatar",
    submissionCount: Int = 0,
    currentPage: String? = null,
    replyingTo: String? = null,
    onInputChanged: (String) -> Unit = {},
    isInputEnabled: Boolean = true,
    onRequestLogin: () -> Unit = {},
    onSubmitComment: () -> Unit = { doNothing() },
    onClearReplyTo: () -> Unit = {},
    onReplyComment: (
        String,
        String,
        String,
    ) -> Unit = { first, second, third -> ignoreUnusedStrings(first, second, third) },
    onLikeComment: (String, String) -> Unit = { _, _ -> },
    onLoadMore: () -> Unit = {},
    onExpandReplies: (String) -> Unit = {},
    onReportComment: (String, String) -> Unit = { _, _ -> },
    onDeleteComment: (String, String) -> Unit = { _, _ -> },
    onInputFocused: () -> Unit = {},
) {
    // Moderation target from a long press; while it is non-null, the action sheet is composed.
    val targetState = remember { mutableStateOf<CommentModerationTarget?>(null) }
    // Target waiting for delete confirmation; while it is non-null, the confirm dialog is
    // composed.
    val pendingTarget = remember { mutableStateOf<CommentModerationTarget?>(null) }
    // isDragging, selectedIndex, dragProgress and scrimVisible are not written in this function.
    // They are handed as state objects to CommentSheetContent.
    val isDragging = remember { mutableStateOf(false) }
    val selectedIndex = remember { mutableIntStateOf(0) }
    val dragProgress = remember { mutableFloatStateOf(0F) }
    val scrimVisible = remember { mutableStateOf(false) }
    val density = LocalDensity.current
    val requester = remember { FocusRequester() }
    val listState = rememberLazyListState()
    // Last currentPage the scroll effect handled. It keeps the effect from scrolling again when
    // only items change.
    val textState = remember { mutableStateOf<String?>(null) }
    // Open or closed state of the sheet. It starts closed, the first effect below opens it, and
    // the dismiss effect watches it.
    val sheetTransition = remember { MutableTransitionState(false) }
    // Becomes true once the sheet has been asked to open. The dismiss effect needs it because the
    // transition is already idle and closed before opening, which would otherwise call onDismiss
    // on the effect's first run.
    val selected = remember { mutableStateOf(false) }
    // Drag distance threshold in pixels for the content; at density 2.5, 72 dp is 180 px.
    val dragThresholdPx = with(receiver = density) { 72.dp.toPx() }
    // The scrim fades to 0.7 when the sheet is set to open and back to 0 when it is set to close,
    // over 180 ms. It follows targetState rather than currentState, so the fade starts as soon as
    // a close is requested.
    val scrimAlpha = animateFloatAsState(
      targetValue = if (sheetTransition.targetState) { 0.7F } else { 0.0F },
      animationSpec = tween(durationMillis = 180),
      label = "comment-panel-backdrop-scrim-alpha",
    )
    val progress = dragProgress.floatValue
    // While scrimVisible is true, the drag offset jumps straight to each new dragProgress value;
    // otherwise it animates there over 180 ms.
    val spec: AnimationSpec<Float> = if (scrimVisible.value) {
      snap<Float>()
    } else {
      tween<Float>(durationMillis = 180)
    }
    val dragOffset = animateFloatAsState(
      targetValue = progress,
      animationSpec = spec,
      label = "comment-panel-drag-offset",
    )
    // Resolved here because stringResource needs composition, while runOrToast runs later from a
    // click lambda.
    val toastLabel = stringResource(ResourceIds.commentToastLabel)
    val toastController = LocalToastController.current
    // Scrolls to the comment matching currentPage once for each new value.
    LaunchedEffect(currentPage, items) {
      // A null currentPage means there is no comment to scroll to.
      currentPage ?: return@LaunchedEffect
      if (currentPage == textState.value) {
        return@LaunchedEffect
      }
      // If no loaded comment has this id, nothing scrolls. textState still records the id below,
      // so a later change to items does not scroll to it for that same currentPage.
      val index = items.indexOfFirst { it.id == currentPage }
      if (index >= 0) {
        listState.animateScrollToItem(index = index)
      }
      textState.value = currentPage
    }
    // Runs once per entry into composition. It marks the sheet as opened and sets targetState to
    // true, which starts the opening transition and the scrim fade.
    LaunchedEffect(Unit) {
      selected.value = true
      sheetTransition.targetState = true
    }
    // Calls onDismiss once the closing transition has settled.
    LaunchedEffect(
      sheetTransition.isIdle,
      sheetTransition.currentState,
      selected.value,
    ) {
      // selected rules out the closed idle state seen before the first effect runs, and the closed
      // check skips the idle open state reached after opening. A close therefore means setting
      // targetState to false and waiting for it to settle.
      if (selected.value && sheetTransition.isIdle) {
        if (!sheetTransition.currentState) {
          onDismiss()
        }
      }
    }

    // Submit handler given to the content. commentInput goes to onSubmitComment only if
    // TextLengthCounter accepts it; otherwise the toast label is shown.
    val onShowToast = {
      runOrToast(
        text = commentInput,
        action = onSubmitComment,
        toastController = toastController,
        toastMessage = toastLabel,
      )
    }

    // Back presses, outside taps and dismiss requests do nothing, so the sheet leaves only through
    // its own closing transition and the onDismiss effect above. With usePlatformDefaultWidth and
    // decorFitsSystemWindows false, the window spans the full width and extends under the system
    // bars.
    Dialog(
      onDismissRequest = {},
      properties = DialogProperties(
        dismissOnBackPress = false,
        dismissOnClickOutside = false,
        usePlatformDefaultWidth = false,
        decorFitsSystemWindows = false,
      ),
    ) {
      DeveloperInteractionHost {
        // CommentSheetContent gets the shared state and callbacks by position and returns a
        // composable lambda, which is invoked right away inside the host.
        CommentSheetContent(
          sheetTransition,
          isInputEnabled,
          submissionCount,
          isDragging,
          selectedIndex,
          requester,
          dragProgress,
          scrimAlpha,
          commentInput,
          avatarUrl,
          avatarCacheIdentity,
          replyingTo,
          onInputChanged,
          onShowToast,
          onInputFocused,
          onRequestLogin,
          toastController,
          dragOffset,
          dragThresholdPx,
          scrimVisible,
          totalCount,
          items,
          isLoading,
          listState,
          onReplyComment,
          onLikeComment,
          onLoadMore,
          onExpandReplies,
          targetState,
        ).invoke()
      }
    }

    // Composed after the dialog, so the action sheet and the confirm dialog open above the sheet.
    val target = targetState.value
    if (target != null) {
      // Clearing the target removes the action sheet from composition.
      val onClear = { clearTarget(state = targetState) }
      // Moves the target over to the confirm dialog and closes the action sheet.
      val onRemove = { selectTarget(target, pendingTarget, targetState) }
      // Reports with (target id, root id). These are equal for a top-level comment; for a reply,
      // the root id is the parent's id.
      val onReport: suspend () -> Unit = { invokeTeardownAction(function = onReportComment, comment = target) }
      CommentActionSheet(
        comment = target,
        onDismiss = onClear,
        onDelete = onRemove,
        onReport = onReport,
      )
    }

    val pending = pendingTarget.value
    // The confirm dialog stays composed while pendingTarget holds a value. Only confirming reaches
    // onDeleteComment, and dismissing just resets.
    if (pending != null) {
      // Sends (id, root id) to onDeleteComment, then clears pendingTarget so the dialog goes away.
      val onConfirmReset = { invokeAndReset(function = onDeleteComment, comment = pending, state = pendingTarget) }
      val onDismissReset = { resetState(state = pendingTarget) }
      HHConfirmDialog(
        title = stringResource(ResourceIds.confirmDialogTitle),
        onConfirm = onConfirmReset,
        onDismiss = onDismissReset,
        confirmText = stringResource(ResourceIds.confirmDialogConfirm),
        dismissText = stringResource(ResourceIds.confirmDialogDismiss),
        kind = ConsentKind.CompactTitle,
      )
    }
}

@Composable
private fun CommentActionSheet(
    comment: CommentModerationTarget,
    onDismiss: () -> Unit,
    onDelete: () -> Unit,
    onReport: suspend () -> Unit,
) {
    // True while the report flow runs, from the tap until onReport returns.
    var sheetShown by remember { mutableStateOf(false) }

    HHBottomSheet(
        // Dismiss requests are ignored while the report flow is closing the sheet.
        onDismiss = { if (!sheetShown) onDismiss() },
        containerColor = Color(0xFF121212),
        scrimColor = Color.Black.copy(alpha = 0.55f),
        cornerRadius = 16,
        showDragHandle = false,
        sheetMaxWidth = Dp.Unspecified,
        testTag = "community_comment_actions_backdrop",
    ) { sheetState ->
        val scope = rememberCoroutineScope()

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
            // The delete row appears only for targets whose canDelete is set, which
            // notifyCommentStateChanged and dispatchReplyEvent take from isCurrentUser.
            if (comment.canDelete) {
                CommentActionRow(
                    tag = "community_comment_delete",
                    label = stringResource(AppStrings.commentDelete),
                    iconRes = DrawableIds.iconDelete,
                    onClick = onDelete,
                )
            }
            // The report row appears only for targets whose canReport is set; its tap runs hide,
            // clear and report in order inside a coroutine.
            if (comment.canReport) {
                CommentActionRow(
                    tag = "community_comment_report",
                    label = stringResource(AppStrings.commentReport),
                    iconRes = DrawableIds.iconReport,
                    onClick = {
                        sheetShown = true
                        scope.launch {
                            // Waits for the hide animation, so the sheet slides away before the
                            // target is cleared and it leaves composition.
                            sheetState.hide()
                            // Clears targetState, which takes this sheet out of composition on the
                            // next recomposition. onReport is called right after, with no
                            // suspension point in between.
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
internal fun CommentAvatar(
    cacheKey: String?,
    url: String?,
    sizeDp: Int,
    contentDescription: String? = null,
    modifier: Modifier = Modifier,
) {
    // Local placeholder, used both when there is no URL and as the loading placeholder for remote
    // images.
    val fallback = painterResource(DrawableIds.avatarPlaceholder)
    val shape = CircleShape
    Box(
        modifier =
            modifier
                .size(sizeDp.dp)
                .clip(shape)
                .background(Color(0xFF27272A)),
    ) {
        // A null, empty or all-whitespace URL becomes an empty string and takes the local image
        // branch, so no remote load starts.
        val trimmedUrl = url?.trim() ?: ""
        if (trimmedUrl.isEmpty()) {
            Image(
                painter = fallback,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // The fallback painter also acts as the placeholder while the remote image loads.
            // Avatars are cached in the shared "avatar" namespace under the caller's cache key.
            CachedAsyncImageNamed(
                url = trimmedUrl,
                cacheNamespace = "avatar",
                cacheKey = cacheKey,
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                placeholderPainter = fallback,
            )
        }
    }
}

@Composable
private fun CommentBody(
    commentCount: Int,
    comments: List<Comment>,
    isLoadingMore: Boolean,
    listState: LazyListState,
    onCommentAction: (String, String, String) -> Unit,
    onReplyAction: (String, String) -> Unit,
    onLoadMore: () -> Unit,
    onAuthorClick: (String) -> Unit,
    onMoreClick: (CommentModerationTarget) -> Unit,
    onRetry: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    CommentBodyContent(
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

@Composable
private fun CommentBodyContent(
    commentCount: Int,
    comments: List<Comment>,
    canLoadMore: Boolean,
    listState: LazyListState,
    onCommentAction: (String, String, String) -> Unit,
    onReply: (String, String) -> Unit,
    onPageEnd: () -> Unit,
    onItemClick: (String) -> Unit,
    onItemLongClick: (CommentModerationTarget) -> Unit,
    onDismissKeyboard: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Used by the list's clickable with no indication, so taps on the list surface dismiss the
    // keyboard without a ripple.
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
            // Centred title that formats commentCount into a string resource.
            Text(
                text = stringResource(ResourceIds.comments_count, commentCount),
                modifier = Modifier.align(Alignment.Center),
                color = Color(0xFFE8E8E8),
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center,
            )
            // 44 dp touch target at the end of the header around a 24 dp icon; a tap runs onClose.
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
        // weight(1f) gives the list all the height left under the 48 dp header.
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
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
                        // Key "comment-slot:4/reply-slot:0" gives 4; with 4 comments loaded, that
                        // slot is past the end, so onPageEnd fires and -1 is returned. A key with
                        // no number after the prefix gives null: no page request and -1. onPageEnd
                        // fires every time such a key is resolved.
                        if (p != null && p >= comments.size) onPageEnd()
                        // In-range slots map to their own index; slot 2 of 4 loaded comments
                        // returns 2.
                        p?.takeIf { index -> index in comments.indices } ?: -1
                    },
                state = listState,
                contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 78.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                // An empty list shows one state item, and canLoadMore picks the alternate empty
                // text. No pagination item is added in this case, so LastCommentSpacer is not
                // composed.
                if (comments.isEmpty()) {
                    item(key = "comment-state") {
                        EmptyStateText(isAlternate = canLoadMore).run { renderEmptyText() }
                    }
                } else {
                    // Keys are comment ids. LazyColumn throws on duplicate keys, so two comments
                    // sharing an id would fail. Keys also keep each item's state attached to its
                    // comment when the list changes.
                    itemsIndexed(
                        items = comments,
                        key = { _, comment -> comment.id },
                    ) { index, _ ->
                        CommentSlotItem(
                            comments = comments,
                            slotContent = onCommentAction,
                            onDismiss = onDismissKeyboard,
                            onReply = onReply,
                            onTextChanged = onItemClick,
                            onItemClick = onItemLongClick,
                        ).invoke(this, index)
                    }
                    // The key embeds the last comment id, so appending a page gives the trailing
                    // item a new key and a freshly composed LastCommentSpacer.
                    item(key = "comments-pagination-${comments.lastOrNull()?.id}") {
                        LastCommentSpacer(comments = comments, onReachedEnd = onPageEnd).run { renderSpacer() }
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
    // TextLengthCounter decides. Text that fails is not submitted, and runOrToast leaves the input
    // unchanged.
    if (TextLengthCounter.isWithinLimit(text)) {
        action()
    } else {
        // The toast lasts 3000 ms under the tag "community_comment_toast". With no toast
        // controller, nothing happens at all.
        toastController?.show(toastMessage, 3000L, "community_comment_toast")
    }
}

private fun clearTarget(state: MutableState<CommentModerationTarget?>) {
    state.value = null
}

/**
 * CommentSheet passes pendingTarget as the second argument and targetState as the third. The
 * target therefore lands in pendingTarget and the action-sheet state is cleared, so the action
 * sheet closes and the confirm dialog opens on the next recomposition.
 */
private fun selectTarget(
    target: CommentModerationTarget?,
    targetState: MutableState<CommentModerationTarget?>,
    pendingState: MutableState<CommentModerationTarget?>,
) {
    targetState.value = target
    pendingState.value = null
}

/**
 * Passes (id, rootCommentId). For a top-level comment both are its id; for a reply, the root is
 * the parent comment id set by dispatchReplyEvent.
 */
internal fun invokeTeardownAction(
  function: (String, String) -> Unit,
  comment: CommentModerationTarget,
) {
  function(
    comment.id,
    comment.rootCommentId,
  )
}

@Composable
internal fun CommentComposer(
  text: String,
  avatarUrl: String?,
  avatarCacheKey: String?,
  replyingTo: String?,
  requester: FocusRequester,
  canSend: Boolean,
  onTextChange: (String) -> Unit,
  onSubmit: () -> Unit,
  onFocusChanged: (Boolean) -> Unit,
  onLockedBarClick: () -> Unit,
  onKeyboardDismiss: () -> Unit,
  modifier: Modifier = Modifier,
) {
  val background = Color(0xFF111212)
  // Vertical fade that is transparent at the top, 65.2% opaque at about 15% of the height and
  // fully opaque from about 38% down, so content behind its top edge blends into the bar colour.
  val gradient = Brush.verticalGradient(
    0f to background.copy(alpha = 0f),
    0.14983f to background.copy(alpha = 0.652f),
    0.38156f to background,
    1f to background,
  )
  Column(DeveloperInteractionModifiers.pageInteraction(modifier.testTag("community_comments_composer"))) {
    Box(Modifier.fillMaxWidth().testTag("community_comments_composer_gradient").background(gradient)) {
      // Tapping the strip above the input dismisses the keyboard.
      Box(Modifier.fillMaxWidth().height(30.dp).clickable(onClick = onKeyboardDismiss).testTag("keyboard_dismiss"))
      // The input bar is offset 30 dp from the top, the height of the dismiss strip, so the strip
      // sits above it within the gradient.
      CommentInputBar(
        text,
        avatarUrl,
        avatarCacheKey,
        replyingTo,
        requester,
        canSend,
        onTextChange,
        onSubmit,
        onFocusChanged,
        onLockedBarClick,
        Modifier.fillMaxWidth().padding(start = 12.dp, top = 30.dp, end = 12.dp, bottom = 12.dp),
      )
    }
    // Fills the navigation-bar inset with the bar's solid colour.
    Spacer(Modifier.fillMaxWidth().background(background).navigationBarsPadding())
  }
}

/**
 * Sends (id, root id) to the callback, then clears the state, which removes the confirm dialog.
 */
private fun invokeAndReset(
  function: (String, String) -> Unit,
  comment: CommentModerationTarget,
  state: MutableState<CommentModerationTarget?>,
) {
  function(
    comment.id,
    comment.rootCommentId,
  )
  state.value = null
}

private fun resetState(state: MutableState<CommentModerationTarget?>) {
  state.value = null
}

@Composable
private fun LikeButton(
    commentId: String,
    liked: Boolean,
    likeCount: Int,
    onClick: () -> Unit
) {
    // The content description, icon and colour all switch together on liked, and the count below
    // uses the same colour as the icon.
    val description = stringResource(if (liked) ResourceIds.likedDescription else ResourceIds.notLikedDescription)
    val tapModifier = 
        Modifier
            .height(24.dp)
            .testTag("community_comment_like")
            .keyedInteraction(commentId)
            .clickable(onClick = onClick)
    Row(
        modifier = tapModifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painterResource(if (liked) {
                        DrawableIds.likedIcon
                    } else {
                        DrawableIds.notLikedIcon
                    }),
            description,
            Modifier.size(16.dp),
            if (liked) {
                        Color(0xFFFE6849)
                    } else {
                        Color(0xFFACACAC)
                    }
        )
        // A count of zero or below shows the icon alone.
        if (likeCount > 0) {
            Text(
                text = formatCount(likeCount),
                color = if (liked) {
                            Color(0xFFFE6849)
                        } else {
                            Color(0xFFACACAC)
                        },
                fontSize = 11.sp,
                fontWeight = FontWeight.Normal
            )
        }
    }
}

@Composable
private fun CommentMetaRow(
    commentId: String,
    meta: String,
    liked: Boolean,
    likeCount: Int,
    onReply: () -> Unit,
    onToggleLike: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = meta,
                color = Color(0xFF7D7D7D),
                fontSize = 11.sp
            )
            // The Reply label and the like button share commentId as their interaction key.
            Text(
                text = stringResource(ResourceIds.replyLabel),
                modifier = 
                    Modifier
                        .testTag("community_comment_reply")
                        .keyedInteraction(commentId)
                        .clickable(onClick = onReply)
                        .padding(vertical = 2.dp),
                color = Color(0xFFACACAC),
                fontSize = 12.sp
            )
        }
        // The weighted spacer pushes LikeButton to the row's end, whatever the length of the meta
        // text.
        Spacer(Modifier.weight(1f))
        LikeButton(
            commentId,
            liked,
            likeCount,
            onToggleLike
        )
    }
}

private fun ignoreUnusedStrings(placeholder: String, retryLabel: String, emptyMessage: String) {
}

// Runs the IME action only while input is enabled.
internal fun KeyboardActionScope.onKeyboardAction(enabled: Boolean, onImeAction: () -> Unit) {
    if (enabled) {
        onImeAction()
    }
}

internal fun onCommentTextChanged(text: String, onTextChanged: (String) -> Unit) {
    // Report the input to the shared listener, if one is set, before forwarding it.
    val _context: ((String, String) -> Unit)? = InputObserver.listener
    _context?.invoke("community_comments_input", text)
    onTextChanged(text)
}

/**
 * Passes only isFocused, so callers get true while the field is focused and false otherwise.
 */
internal fun onFocusChangedCallback(focusState: FocusState, onFocusChanged: (Boolean) -> Unit) {
    onFocusChanged(focusState.isFocused)
}

private fun doNothing() {
}

@Composable
private fun ReplyRow(
    reply: CommentReply,
    commentId: String,
    rootCommentId: String,
    onLikeToggle: (String, String, String) -> Unit,
    onReply: (String, String) -> Unit,
    onModerationEvent: (CommentModerationTarget) -> Unit,
) {
    // A tap sends (reply id, root id, author) to onLikeToggle, and a long press opens moderation.
    // commentId here is the reply-slot key built by commentRow.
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
        // Avatar cached under the reply id at 24 dp, smaller than the 30 dp used for comments.
        CommentAvatar(reply.id, reply.avatarUrl, 24)
        Spacer(modifier = Modifier.width(10.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            AuthorLine(
                author = reply.userName,
                showBadge = reply.isCreator,
            )
            // With no replyToName the prefix is empty, and only the body is shown.
            val prefix = reply.replyToName?.let { replyTarget ->
                stringResource(AppStrings.REPLYING_TO, replyTarget)
            }.orEmpty()
            // If the name is 3 characters long and is found at index 9 of the prefix, the grey
            // span covers 9 to 12. If the formatted prefix does not contain the name, targetStart
            // is -1 and no span is added.
            val replyTarget = reply.replyToName
            // The reply target is highlighted inside the prefix text only.
            val targetStart = replyTarget
                ?.let { prefix.indexOf(it) }
                ?.takeIf { it >= 0 } ?: -1

            Text(
                text = buildAnnotatedString {
                    append(prefix)
                    if (targetStart >= 0 && replyTarget != null) {
                        addStyle(
                            SpanStyle(color = Color(0xFF7D7D7D)),
                            start = targetStart,
                            end = targetStart + replyTarget.length,
                        )
                    }
                    // The body follows the prefix directly, so any spacing between them comes from
                    // the prefix string.
                    append(reply.text)
                },
                color = Color(0xFFE8E8E8),
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
            // Lambdas fill CommentMetaRow's onReply and then onToggleLike slots by position. The
            // Reply label calls onLikeToggle with (reply id, root id, author), and the like button
            // calls onReply with (reply id, root id). commentRow fills these with onAction and
            // onPair, matching what a comment's own Reply and like send.
            CommentMetaRow(
                commentId,
                reply.time,
                reply.isLiked,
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
    onModerationEvent: (CommentModerationTarget) -> Unit,
) {
    // The root id comes from the parent comment, so delete and report receive (reply id, parent
    // id).
    if (reply.isCurrentUser || reply.isOtherUser) {
        onModerationEvent(
            CommentModerationTarget(
                id = reply.id,
                rootCommentId = rootCommentId,
                author = reply.userName,
                canReport = reply.isOtherUser,
                canDelete = reply.isCurrentUser,
            )
        )
    }
}

// This excerpt of CommentSheetKt.kt holds the comment row composable, which lays out
// a comment, its meta line and its replies, and wires up their callbacks.
// Used here: the dispatch helpers, initialVisibleCount, readCount, writeCount, getCount and
// updateVisibleCountAndLoad above, AuthorLine (CommentSheet.kt), CommentAvatar, CommentMetaRow
// and ReplyRow.

@Composable
private fun commentRow(
    comment: Comment,
    rowKey: String,
    onAction: (String, String, String) -> Unit,
    onPair: (String, String) -> Unit,
    onLoadMore: (String) -> Unit,
    onStateChanged: (CommentModerationTarget) -> Unit,
) {
    // Survives configuration changes and resets when comment.id changes; it starts from
    // initialVisibleCount.
    val visibleCount = rememberSaveable(comment.id) { initialVisibleCount(comment) }
    // Expand the visible replies so that the last highlighted reply is shown.
    val highlightSignature = comment.replies.map { it.id to it.isNewComment }
    LaunchedEffect(highlightSignature) {
        // For replies [a, b (new), c] with one shown, the last new index is 1, so the count
        // becomes 2 and two replies show. With no new reply, indexOfLast is -1 and the result is
        // 0, so the count is never lowered.
        val highlightedCount = comment.replies.indexOfLast { it.isNewComment } + 1
        if (highlightedCount > getCount(visibleCount)) {
            writeCount(visibleCount, highlightedCount)
        }
    }
    // Load replies when none are loaded yet, or when a small reply count is only partly loaded.
    LaunchedEffect(comment.replyCount, comment.replies.size) {
        // With replyCount 2 and one reply loaded this loads; with replyCount 5 and 3 loaded it
        // waits for the link. A limit of 0 never loads.
        val shouldLoadFirst = comment.replyCount > 0 &&
            (comment.replies.isEmpty() || (comment.replyCount <= 2 && comment.replies.size < comment.replyCount))
        if (shouldLoadFirst) {
            onLoadMore(comment.id)
        }
    }
    // take clamps to the list size, so a count of 4 with 3 loaded shows 3.
    val visibleReplies = comment.replies.take(readCount(visibleCount))
    // True while either the shown count or the loaded list is below replyCount.
    val canLoadMore = readCount(visibleCount) < comment.replyCount || comment.replies.size < comment.replyCount
    // With replyCount 5, one shown and 3 loaded, canLoadMore is true and the link shows.
    // hasMoreReplies shows it even when the counts say everything is loaded.
    val showViewReplies = comment.hasMoreReplies || canLoadMore
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // A tap sends (id, id, author) to onAction. A long press opens moderation when the author
        // flags allow it.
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
            // The avatar is cached under the comment id at 30 dp.
            CommentAvatar(
                cacheKey = comment.id,
                url = comment.avatarUrl,
                sizeDp = 30,
            )
            Spacer(Modifier.width(10.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                AuthorLine(comment.userName, comment.isCreator)
                Text(
                    text = comment.text,
                    color = Color(0xFFE8E8E8),
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                )
                // The Reply label sends the same values as tapping the row, and like sends (id,
                // id) to onPair.
                CommentMetaRow(
                    commentId = rowKey,
                    meta = comment.time,
                    liked = comment.isLiked,
                    likeCount = comment.likeCount,
                    onReply = { dispatchCommentSecondaryAction(onAction, comment) },
                    onToggleLike = { dispatchCommentPair(onPair, comment) },
                )
            }
        }
        if (visibleReplies.isNotEmpty()) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(start = 40.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Reply keys are the row key plus "/reply-slot:<index>", so the text before the
                // first '/' is the parent's row key, which is the part the list's index lookup
                // reads.
                visibleReplies.forEachIndexed { index, reply ->
                    ReplyRow(
                        reply = reply,
                        commentId = "$rowKey/reply-slot:$index",
                        rootCommentId = comment.id,
                        onLikeToggle = onAction,
                        onReply = onPair,
                        onModerationEvent = onStateChanged,
                    )
                }
            }
        }
        if (showViewReplies) {
            // Each tap adds three to the visible count and loads more when that exceeds the loaded
            // replies. The count can go past replyCount.
            Row(
                modifier = Modifier.fillMaxWidth()
                    .testTag("community_comment_replies")
                    .keyedInteraction(rowKey)
                    .padding(start = 37.dp)
                    .clickable { updateVisibleCountAndLoad(comment, onLoadMore, visibleCount) },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Thin 36.5 by 0.5 dp rule before the label.
                Box(
                    modifier = Modifier.width(36.5.dp)
                        .height(0.5.dp)
                        .background(Color(0xFF222222), AppShapes.defaultShape),
                )
                // Counts from the smaller of shown and loaded: replyCount 5, visible 4 and loaded
                // 3 gives 2. If replyCount is below both, say 2 with 3 shown and 3 loaded, the raw
                // -1 is clamped to 0.
                val remaining = (comment.replyCount - minOf(readCount(visibleCount), comment.replies.size)).coerceAtLeast(0)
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

// Forwards a comment reply's values together with the new content to the callback.
private fun invokeCallback(callback: (String, String, String) -> Unit, reply: CommentReply, newContent: String): Unit {
    // Argument order is the reply id, new content, then the reply's author, as the callback expects.
    callback(reply.id, newContent, reply.userName)
    return Unit
}
