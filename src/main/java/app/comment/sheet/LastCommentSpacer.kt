/*
 * Puts a 1dp spacer after the comments and calls onReachedEnd when the spacer enters composition
 * and whenever the last comment's id changes.
 */
package app.comment.sheet

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class LastCommentSpacer(
    private val comments: List<Comment>,
    private val onReachedEnd: () -> Unit
) {
    @Composable
    fun LazyItemScope.renderSpacer() {
        val lastCommentKey = comments.lastOrNull()?.id
        // Keyed on the last id: adding comments changes the key and restarts the effect, and an
        // empty list gives null as the key.
        LaunchedEffect(lastCommentKey) {
            InvokeOnceEffect(onReachedEnd).invoke()
        }
        Spacer(modifier = Modifier.height(1.dp))
    }
}
