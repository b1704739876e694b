/*
 * Full-width error state in a lazy list, padded 60dp above and 40dp below, whose retry goes to the
 * shell.
 */
package app.profile2

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.design.AppErrorState

internal class PlaylistRetryItem(private val appShell: AppShell) {
    @Composable
    fun render(scope: LazyItemScope) {
        AppErrorState(
            onRetry = { onRetry(appShell) },
            modifier = Modifier.fillMaxWidth().padding(top = 60.dp, bottom = 40.dp),
            contentDescription = "community_playlist_retry",
        )
    }

    /**
     * Retry calls getPlayerSession on the shell's create session, and the onRetry lambda drops the
     * value it returns.
     */
    private fun onRetry(appShell: AppShell) = appShell.createSession.getPlayerSession()
}
