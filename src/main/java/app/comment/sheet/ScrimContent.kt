/*
 * Draws a full-screen dimming layer that runs the same onTap callback for a pointer tap and for an
 * accessibility click action, so both paths share one handler.
 */
package app.comment.sheet

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import dialog.pageInteraction as developerPageInteraction

class ScrimContent(
    private val onTap: () -> Unit
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.55f))
                .pointerInput(Unit) {
                    // Keyed on Unit, so the tap detector starts once and is not restarted when the
                    // scrim recomposes.
                    detectTapGestures(onTap = { onTap() })
                }
                .testTag("community_comments_input_scrim")
                .semantics { bindClickSemantics(onTap, this) }
                .developerPageInteraction()
        )
    }

    private fun bindClickSemantics(onTap: () -> Unit, receiver: SemanticsPropertyReceiver) {
        // Exposes onTap as a semantics click, so accessibility services can trigger it without a
        // touch.
        receiver.onClick(action = { invokeClick(onTap) })
    }

    private fun invokeClick(onTap: () -> Unit): Boolean {
        onTap()
        // Returning true reports the click action as handled.
        return true
    }
}
