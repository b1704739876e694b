/*
 * Shows the about screen filling the available space. Padding from the status bar insets keeps its
 * content below the status bar while the screen itself extends to full size.
 */
package app.profile2

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class StatusBarPaddedScreen(
    private val appShell: AppShell
) {
    @Composable
    fun Content() {
        AppAboutScreen(
            app = appShell,
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.statusBars)
        )
    }
}
