/*
 * Renders the comments sheet inside a dialog window as one full-screen box that stacks a fading
 * scrim, a tappable top backdrop, the animated sheet, a tap-catching overlay shown while the
 * keyboard is up, the input bar and an optional toast portal. The keyboard counts as open when the
 * input bar's focus callback has set expandedState or the IME inset is above zero. Back presses
 * and backdrop taps close the keyboard first and dismiss the sheet only when no keyboard is
 * showing. Dismissal sets visibilityState's target to false, and AnimatedVisibility then plays the
 * exit animation. All mutable states come from the caller and are shared with SheetContent and
 * CommentInputBar.
 */
package app.comment.sheet

import android.os.Build
import android.view.WindowManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.activity.compose.BackHandler
import dialog.HHToastPortal
import dialog.ToastController
import dialog.pageInteraction

/**
 * Holds the sheet's inputs, shared states and callbacks for one composition. The MutableState and
 * MutableIntState fields are written here and read by the caller and children, so their owner must
 * keep them alive across recompositions.
 */
internal class CommentSheetContent(
    private val visibilityState: MutableTransitionState<Boolean>,
    private val visible: Boolean,
    private val submissionCount: Int,
    private val expandedState: MutableState<Boolean>,
    private val countState: MutableIntState,
    private val focusRequester: FocusRequester,
    private val dragOffsetState: MutableFloatState,
    private val alphaState: State<Float>,
    private val commentText: String,
    private val avatarUrl: String?,
    private val avatarCacheKey: String?,
    private val replyingTo: String?,
    private val onCommentChange: (String) -> Unit,
    private val onSend: () -> Unit,
    private val onOpened: () -> Unit,
    private val onRequestLogin: () -> Unit,
    private val toastController: ToastController?,
    private val offsetState: State<Float>,
    private val dragThreshold: Float,
    private val draggingState: MutableState<Boolean>,
    private val totalCount: Int,
    private val comments: List<Comment>,
    private val isLoading: Boolean,
    private val listState: LazyListState,
    private val onReplyComment: (String, String, String) -> Unit,
    private val onLikeComment: (String, String) -> Unit,
    private val onLoadMore: () -> Unit,
    private val onExpandReplies: (String) -> Unit,
    private val targetState: MutableState<CommentModerationTarget?>
) {

    /**
     * Lets an instance be called like a composable function, for example
     * `CommentSheetContent(...)()`.
     */
    @Composable
    operator fun invoke() {
        Content()
    }

    @Composable
    private fun Content() {
        val view = LocalView.current
        val density = LocalDensity.current
        val focusManager = LocalFocusManager.current
        val keyboardController = LocalSoftwareKeyboardController.current
        // Bottom IME inset in pixels. A nonzero value means a keyboard is on screen even when
        // expandedState was not set by the input bar.
        val imeVisible = WindowInsets.ime.getBottom(density) > 0
        val keyboardVisible = expandedState.value || imeVisible

        // Force-clears focus from the text field. If no keyboard controller is available, only the
        // focus is dropped.
        fun clearFocusAndHideKeyboard() {
            focusManager.clearFocus(force = true)
            keyboardController?.hide()
        }

        // Keyboard and focus are cleared before the target flips. visibilityState.currentState
        // stays true until the exit animation of the AnimatedVisibility below finishes.
        fun dismissSheet() {
            clearFocusAndHideKeyboard()
            visibilityState.targetState = false
        }

        // Gives back and backdrop taps two steps: with the keyboard open, the first press only
        // closes it, and the next press closes the sheet.
        fun onChosenAction() {
            if (keyboardVisible) {
                clearFocusAndHideKeyboard()
            } else {
                dismissSheet()
            }
        }

        // Runs on first composition and whenever visible changes. A false value, including an
        // initial false, drops focus and the keyboard.
        LaunchedEffect(visible) {
            if (!visible) clearFocusAndHideKeyboard()
        }
        // When the submission count falls back to zero (a reset), the keyboard is closed.
        LaunchedEffect(submissionCount) {
            if (submissionCount == 0) clearFocusAndHideKeyboard()
        }
        // Restarts only when the count value changes. Zero never opens the keyboard. A later
        // positive value while the sheet is visible focuses the input and shows the keyboard. For
        // example, SheetContent raising submitCount from 2 to 3 reopens it.
        LaunchedEffect(countState.intValue) {
            if (visible && countState.intValue > 0) {
                focusRequester.requestFocus()
                keyboardController?.show()
            }
        }
        // Opening the keyboard snaps any partial drag back to 0. SheetContent also receives
        // dragDisabled while the keyboard stays open, so the offset can't grow again.
        LaunchedEffect(keyboardVisible) {
            if (keyboardVisible) dragOffsetState.floatValue = 0f
        }
        // Makes the hosting dialog window transparent, undimmed and drawn edge to edge.
        SideEffect {
            // Skips all work unless the view sits directly in a dialog window. Because SideEffect
            // runs after every successful composition, these settings are reapplied each time.
            val dialogWindow = (view.parent as? DialogWindowProvider)?.window ?: return@SideEffect
            // Turns off the window's own animation, so only the slide and fade below are seen.
            dialogWindow.setWindowAnimations(0)
            dialogWindow.navigationBarColor = Color.Transparent.toArgb()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                dialogWindow.isNavigationBarContrastEnforced = false
            }
            WindowCompat.getInsetsController(dialogWindow, view).isAppearanceLightNavigationBars = false
            dialogWindow.setDimAmount(0f)
            dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // The window is not resized for the keyboard. The input bar lifts itself with
            // imePadding instead.
            dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                dialogWindow.attributes = dialogWindow.attributes.also { attrs ->
                    attrs.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // Fits the window to no inset types, so content can draw under the system
                        // bars.
                        attrs.setFitInsetsTypes(0)
                    }
                }
            }
        }

        // Routes the system back gesture through the same two-step rule as backdrop taps.
        BackHandler {
            onChosenAction()
        }

        // testTagsAsResourceId exposes the test tags in this subtree as resource ids to UI
        // automation.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .semantics { testTagsAsResourceId = true }
                .testTag("community_comments_root")
                .pageInteraction(),
            contentAlignment = Alignment.TopStart
        ) {
            // Full-screen scrim whose alpha follows alphaState. The custom semantics key publishes
            // that alpha so tests can read it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(scrimColor.copy(alpha = alphaState.value))
                    .semantics { this[scrimAlphaKey] = alphaState.value }
                    .testTag("community_comments_backdrop_scrim")
            )
            // Tap target over roughly the top third of the screen. pointerInput is keyed on
            // keyboardVisible, so the detector restarts with a closure that sees the current
            // keyboard state. The semantics onClick returns true to report the click as handled.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.34399998f)
                    .pointerInput(keyboardVisible) {
                        detectTapGestures(onTap = { onChosenAction() })
                    }
                    .testTag("community_comments_backdrop")
                    .semantics {
                        onClick { onChosenAction(); true }
                    }
            )
            // The sheet enters from one full height below its resting place (`{ it }` is its own
            // height) and leaves the same way while fading.
            AnimatedVisibility(
                visibleState = visibilityState,
                modifier = Modifier.align(Alignment.BottomCenter),
                enter = slideInVertically(initialOffsetY = { it }) + fadeIn(),
                exit = slideOutVertically(targetOffsetY = { it }) + fadeOut()
            ) {
                // Dragging is disabled while the keyboard is open. Both onDismiss and onSelect go
                // through the local helpers, so any dismissal or selection started in the sheet
                // also clears focus and the keyboard. Submission is allowed only while visible is
                // true.
                SheetContent(
                    offsetState = offsetState,
                    dragDisabled = keyboardVisible,
                    dismissThreshold = dragThreshold,
                    onDismiss = ::dismissSheet,
                    progressState = dragOffsetState,
                    draggingState = draggingState,
                    commentCount = totalCount,
                    comments = comments,
                    isRefreshing = isLoading,
                    listState = listState,
                    canSubmit = visible,
                    onSubmit = onReplyComment,
                    onSignIn = onRequestLogin,
                    onCommentAction = onLikeComment,
                    onLoadMore = onLoadMore,
                    onCommentMenu = onExpandReplies,
                    onSelect = ::clearFocusAndHideKeyboard,
                    submitCount = countState,
                    selectedTarget = targetState
                ).run { Content() }
            }
            // While the keyboard is open, a nearly transparent layer over the sheet turns any tap
            // outside the input bar into closing the keyboard. The sheet does not receive that
            // tap. It fades in and out over 120 ms.
            AnimatedVisibility(
                visible = keyboardVisible,
                enter = fadeIn(tween(120)),
                exit = fadeOut(tween(120))
            ) {
                // An alpha of 0.01 keeps the layer drawn and hit-testable while it looks
                // invisible.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(scrimColor.copy(alpha = 0.01f))
                        .pointerInput(Unit) {
                            detectTapGestures { clearFocusAndHideKeyboard() }
                        }
                )
            }
            // Drawn after the overlay, so the bar stays above it and still takes input. Its focus
            // callback writes expandedState, which feeds keyboardVisible, and onOpened runs only
            // on gaining focus.
            CommentInputBar(
                text = commentText,
                avatarUrl = avatarUrl,
                avatarCacheKey = avatarCacheKey,
                replyingTo = replyingTo,
                requester = focusRequester,
                enabled = visible,
                onTextChange = onCommentChange,
                onSend = onSend,
                onFocus = { opened ->
                    expandedState.value = opened
                    if (opened) onOpened()
                },
                onLockedBarClick = onRequestLogin,
                onKeyboardDismiss = ::clearFocusAndHideKeyboard,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .imePadding()
            )
            // The toast portal is added last, so toasts draw above every other layer. It appears
            // only when a controller is supplied.
            toastController?.let { controller ->
                HHToastPortal(controller, 50)
            }
        }
    }
}
