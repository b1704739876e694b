/*
 * Shows the shared error state as a full-width list item with 48dp vertical padding, and hands the
 * stored retry callback straight to AppErrorState.
 */
package app.community.comments

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.design.AppErrorState

private class ActionButtonItem(
    private val onRetry: () -> Unit
) {
    @Composable
    fun renderActionButton(scope: LazyItemScope) {
        AppErrorState(
            onRetry = onRetry,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 48.dp)
        )
    }
}
