package app.profile2

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import membership.AppOrderManagementScreen

/**
 * Hosts the order management screen. It passes the library repository, membership status and shell
 * toast, all read on each composition.
 */
internal class ToastBarContent(private val appShell: AppShell) {
    @Composable
    fun Content() {
        val libraryRepository = appShell.replayStore.libraryRepository()
        val membershipStatus = appShell.sessionHandler.membershipStatus()
        val onToastMessage = appShell::toast
        AppOrderManagementScreen(
            libraryRepository = libraryRepository,
            membershipStatus = membershipStatus,
            onToastMessage = onToastMessage,
            modifier = Modifier.fillMaxSize(),
        )
    }
}
