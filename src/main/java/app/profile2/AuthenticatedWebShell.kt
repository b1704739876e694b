package app.profile2

import androidx.compose.runtime.Composable
import app.navigation.AccessLevel
import app.privacy.WebPageRequest
import app.privacy.WebViewScreen
import app.update.AppUpdateManager
import dialog.LocalToastController
import dialog.rememberHHToastController
import web.WebPageShellEffects

/**
 * A web page shown inside the shell (WebViewActivity): the shell's effects for the page
 * (WebPageShellEffects) and the web view. Routes the page hands back to the app go to onOpenInApp.
 */
@Composable
fun AuthenticatedAppShell(
    appUpdateManager: AppUpdateManager,
    accessLevel: AccessLevel,
    page: WebPageRequest,
    onBack: () -> Unit,
    onOpenInApp: (String) -> Unit,
) {
    val toastController = LocalToastController.current ?: rememberHHToastController()
    val app = rememberAuthenticatedAppState(appUpdateManager, toastController)
    val presenter = rememberAuthenticatedAccessCoordinator(app, accessLevel)
    WebPageShellEffects(app, presenter.state, page.url)
    WebViewScreen(
        url = page.url,
        title = page.title,
        androidBackgroundColor = page.backgroundColor,
        onBack = onBack,
        onRouteIntercepted = onOpenInApp,
        pullRefreshEnabled = page.isPullDownBounceEnabled,
        shareEnabled = page.showShareButton,
    )
}
