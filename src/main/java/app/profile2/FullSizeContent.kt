/*
 * Shows the app settings screen full size with the given title, or an empty title when none is
 * supplied. Closing is forwarded to the onClick callback.
 */
package app.profile2

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class FullSizeContent(
    private val stringResource: String?,
    private val appShell: AppShell,
    private val onClick: () -> Unit
) {
    @Composable
    fun Content() {
        val title = stringResource ?: ""
        appSettingsScreen(
            appShell = appShell,
            title = title,
            modifier = Modifier.fillMaxSize(),
            onClose = onClick
        )
    }
}
