package app.comment.sheet

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.resources.ResourceIds
import dialog.ConsentKind
import dialog.DeveloperInteractionHost
import dialog.HHConfirmDialog
import dialog.getLocalToastController

public object CommentSheetKt {
  private val CommentSheetColor = Color(0xFF020202)

  private val CommentSheetScrimAlphaKey = SemanticsPropertyKey<Float>("CommentSheetScrimAlpha")

  @Composable
  public fun CommentSheet(
    onDismiss: () -> Unit,
    sheetHeight: Int = 146,
    comments: List<Comment> = sampleComments,
    isEnabled: Boolean = false,
    toastText: String = "",
    replyTo: String? = null,
    avatarTestTag: String = "comment-input-avatar",
    commentLimit: Int = 0,
    initialText: String? = null,
    hintText: String? = null,
    onTextChanged: (String) -> Unit = { onTextIgnored(it) },
    isSubmitEnabled: Boolean = true,
    onCompleted: () -> Unit = { onFinished() },
    onToastDismissed: () -> Unit = { doNothing() },
    onAction: () -> Unit = { doNothing2() },
    onReply: (
      String,
      String,
      String,
    ) -> Unit = { first, second, third -> ignoreUnusedStrings(first, second, third) },
    onEdit: (String, String) -> Unit = { first, second -> onNoOpStrings(first, second) },
    onConfirm: () -> Unit = { onDone() },
    onTextSelected: (String) -> Unit = { onTextIgnoredAlt(it) },
    onTeardown: (String, () -> Unit) -> Unit = { id, teardownPanel -> dismiss(id, teardownPanel) },
    onComment: (String, String) -> Unit = { first, second -> onNoOpTextPair(first, second) },
    onResetRequested: () -> Unit = { onReset() },
  ) {
    // targetState drives the action sheet below. pendingTarget drives the confirm dialog.
    val targetState = remember { mutableStateOf<CommentModerationTarget?>(null) }
    val pendingTarget = remember { mutableStateOf<CommentModerationTarget?>(null) }
    val isDragging = remember { mutableStateOf(false) }
    val selectedIndex = remember { mutableIntStateOf(0) }
    val dragProgress = remember { mutableFloatStateOf(0F) }
    val scrimVisible = remember { mutableStateOf(false) }
    val density = LocalDensity.current
    val requester = remember { FocusRequester() }
    val listState = rememberLazyListState()
    val textState = remember { mutableStateOf(initialText) }
    val sheetTransition = remember { MutableTransitionState(false) }
    val selected = remember { mutableStateOf(false) }
    // The 72 dp threshold is converted with the current density, e.g. 72 dp at density 2.0 gives
    // 144 px.
    val dragThresholdPx = with(receiver = density) { 72.dp.toPx() }
    // Keyed to the target state rather than the current one, so the scrim starts fading as soon as
    // closing begins: 0.7 when open, 0 when closed, over 180 ms.
    val scrimAlpha by animateFloatAsState(
      targetValue = if (sheetTransition.targetState) { 0.7F } else { 0.0F },
      animationSpec = tween(durationMillis = 180),
      label = "comment-panel-backdrop-scrim-alpha",
    )
    val progress = readProgress(state = dragProgress)
    // While scrimVisible reads true, the offset jumps straight to the drag progress. Otherwise it
    // eases toward it over 180 ms.
    val spec: AnimationSpec<Float> = if (isScrimVisible(state = scrimVisible)) {
      snap<Float>()
    } else {
      tween<Float>(durationMillis = 180)
    }
    val dragOffset by animateFloatAsState(
      targetValue = progress,
      animationSpec = spec,
      label = "comment-panel-drag-offset",
    )
    val toastLabel = stringResource(ResourceIds.commentToastLabel)
    val toastController = getLocalToastController().current
    // Scrolls to the comment matching initialText once for each new value.
    LaunchedEffect(initialText, comments) {
      initialText ?: return@LaunchedEffect
      // Skips values already applied, so a new comments list alone does not scroll again.
      if (initialText == getText(state = textState)) {
        return@LaunchedEffect
      }
      // Gives -1 when no comment id matches, and then no scroll happens.
      val index = comments.indexOfFirst { it.id == initialText }
      if (index >= 0) {
        listState.animateScrollToItem(index = index)
      }
      // Recorded even when nothing matched, so the same value is not retried.
      setText(state = textState, text = initialText)
    }
    // Runs once, on first composition. Setting targetState to true starts the opening animation
    // from the initial false state.
    LaunchedEffect(Unit) {
      setSelected(state = selected, value = true)
      sheetTransition.targetState = true
    }
    // Calls onDismiss once the closing transition has settled.
    LaunchedEffect(
      sheetTransition.isIdle,
      sheetTransition.currentState,
      isLoading(state = selected),
    ) {
      // The transition starts idle at false, the same state it ends in after closing. The selected
      // check keeps onDismiss from firing before the sheet has opened.
      if (isChecked(state = selected) && sheetTransition.isIdle) {
        if (!sheetTransition.currentState) {
          onDismiss()
        }
      }
    }

    val onShowToast = {
      showCommentToast(
        toastText = toastText,
        onToastDismissed = onToastDismissed,
        toastController = toastController,
        toastLabel = toastLabel,
      )
    }

    // Back press and outside taps never close this dialog, and its dismiss request does nothing.
    // The only shown path to onDismiss is the sheet transition settling in its closed state.
    Dialog(
      onDismissRequest = { noOpAction() },
      properties = DialogProperties(
        dismissOnBackPress = false,
        dismissOnClickOutside = false,
        usePlatformDefaultWidth = false,
        decorFitsSystemWindows = false,
      ),
    ) {
      DeveloperInteractionHost {
        CommentSheetContent(
          sheetTransition = sheetTransition,
          isSubmitEnabled = isSubmitEnabled,
          commentLimit = commentLimit,
          isDragging = isDragging,
          selectedIndex = selectedIndex,
          requester = requester,
          dragProgress = dragProgress,
          scrimAlpha = scrimAlpha,
          toastText = toastText,
          replyTo = replyTo,
          avatarTestTag = avatarTestTag,
          hintText = hintText,
          onTextChanged = onTextChanged,
          onShowToast = onShowToast,
          onResetRequested = onResetRequested,
          onCompleted = onCompleted,
          toastController = toastController,
          dragOffset = dragOffset,
          dragThresholdPx = dragThresholdPx,
          scrimVisible = scrimVisible,
          sheetHeight = sheetHeight,
          comments = comments,
          isEnabled = isEnabled,
          listState = listState,
          onReply = onReply,
          onEdit = onEdit,
          onConfirm = onConfirm,
          onTextSelected = onTextSelected,
          targetState = targetState,
        )
      }
    }

    val target = getTarget(state = targetState)
    if (target != null) {
      val onClear = { clearState(state = targetState) }
      val onRemove = { resetStates(target = target, pendingTarget = pendingTarget, targetState = targetState) }
      val teardownPanel = { panel: () -> Unit ->
        invokeTeardownAction(onTeardown = onTeardown, target = target, teardownPanel = panel)
      }
      commentActionSheet(
        target = target,
        onClear = onClear,
        onRemove = onRemove,
        onTeardown = teardownPanel,
      )
    }

    val pending = peekTarget(state = pendingTarget)
    // The confirm dialog stays composed while pendingTarget holds a value. Only confirming reaches
    // onComment, and dismissing just resets.
    if (pending != null) {
      val onConfirmReset = { invokeAndReset(onComment = onComment, pending = pending, pendingTarget = pendingTarget) }
      val onDismissReset = { resetState(pendingTarget = pendingTarget) }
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
}
