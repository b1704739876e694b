package app.profile2

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.analytics.AemPageTracking
import app.privacy.WebViewScreen

/**
 * The web page the settings opened (privacy policy, agreements and the like), shown above the
 * shell under the product page name the settings gave it. Routes the page hands back to the app
 * open through the shell's sign-in gate, and its create requests open the composer; onClose closes
 * the page.
 */
@Composable
internal fun appSettingsScreen(
    appShell: AppShell,
    title: String,
    modifier: Modifier = Modifier,
    onClose: () -> Unit,
) {
    val settings = appShell.replayStore.state
    AemPageTracking.TrackAemOverlayPage(settings.webPageProductName)
    Box(modifier) {
        WebViewScreen(
            url = settings.webPageUrl,
            title = title,
            onBack = onClose,
            onRouteIntercepted = { route -> appShell.invokeGuestAwareRoute(route) },
            shouldInterceptCreate = appShell::submitCreateRequest,
        )
    }
}
