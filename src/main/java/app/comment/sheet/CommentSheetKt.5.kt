package app.comment.sheet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import dialog.DeveloperInteractionModifiers

internal fun invokeTeardownAction(
  function: (String, () -> Unit) -> Unit,
  comment: Comment,
  teardownPanel: () -> Unit,
) {
  function(
    comment.id,
    teardownPanel,
  )
}

@Composable
internal fun CommentComposer(
  text: String,
  placeholder: String,
  submitLabel: String,
  hint: String,
  requester: FocusRequester,
  canSend: Boolean,
  onTextChange: (String) -> Unit,
  onSubmit: () -> Unit,
  onFocusChanged: (Boolean) -> Unit,
  onDismiss: () -> Unit,
  onKeyboardDismiss: () -> Unit,
  modifier: Modifier = Modifier,
) {
  val background = Color(0xFF111212)
  // Fades from fully transparent at the top to 65.2% opacity at about 15% of the height, then
  // stays opaque from about 38% down.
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
      // The 30.dp top padding matches the dismiss strip's height, so the strip sits above the
      // input instead of covering it.
      CommentInputBar(
        text,
        placeholder,
        submitLabel,
        hint,
        requester,
        canSend,
        onTextChange,
        onSubmit,
        onFocusChanged,
        onDismiss,
        Modifier.fillMaxWidth().padding(start = 12.dp, top = 30.dp, end = 12.dp, bottom = 12.dp),
      )
    }
    // Fills the navigation-bar inset with the same solid color, so the composer's background
    // continues under the system bar.
    Spacer(Modifier.fillMaxWidth().background(background).navigationBarsPadding())
  }
}

private fun invokeAndReset(
  function: (String, String?) -> Unit,
  comment: Comment,
  state: MutableState<Comment?>,
) {
  function(
    comment.id,
    comment.rootCommentId,
  )
  // The callback gets the id and root id before the held comment is cleared.
  state.value = null
}

private fun resetState(state: MutableState<Comment?>) {
  state.value = null
}
