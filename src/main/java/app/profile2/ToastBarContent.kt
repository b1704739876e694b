/*
 * Renders the order management screen at full size. It hands the screen the replay store's cache
 * manager and the session's plan code, and routes the screen's fallback messages to the shell's
 * toast.
 */
package app.profile2

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.profile.ui.AppOrderManagementScreen

internal class ToastBarContent(private val appShell: AppShell) {
    @Composable
    fun Content() {
        val libraryRepository = appShell.replayStore.cacheManager
        val membershipStatus = appShell.sessionHandler.planCode
        val onToastMessage = appShell::toast
        AppOrderManagementScreen(
            store = libraryRepository,
            membershipTier = membershipStatus,
            onFallback = onToastMessage,
            modifier = Modifier.fillMaxSize(),
        )
    }
}
