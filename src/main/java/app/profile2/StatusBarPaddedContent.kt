/*
 * Shows the account management screen filling the available space, padded below the status bar.
 * The nullable nameRequest is passed as the user id, with null replaced by an empty string.
 */
package app.profile2

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class StatusBarPaddedContent(
    private val appShell: AppShell,
    private val nameRequest: String?
) {
    @Composable
    fun Content() {
        val title = nameRequest ?: ""
        AppAccountManagementScreen(
            app = appShell,
            userId = title,
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.statusBars)
        )
    }
}
