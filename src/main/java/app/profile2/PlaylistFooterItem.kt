/*
 * Lazy list item that renders the playlist footer from the list's load-more state.
 */
package app.profile2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.list.ListUiState

internal class PlaylistFooterItem(
    private val listState: ListUiState,
    private val appShell: AppShell,
) {
    @Composable
    fun render(scope: LazyItemScope) =
        PlaylistFooter(listState.loadMore, onRetry = { onAction(appShell) })

    /**
     * Retry from the footer calls skipNext on the given shell's create session.
     */
    private fun onAction(appShell: AppShell) = appShell.createSession.skipNext()
}
