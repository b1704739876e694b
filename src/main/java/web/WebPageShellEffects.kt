/*
 * Runs the side effects a web page screen needs while it is composed. It tracks the page, keeps
 * the library store active only between lifecycle start and stop, and keeps the screen on. It
 * starts the session handler for authenticated users who are not refreshing their account, and
 * loads user info when a page is set. LifecycleDisposable undoes the lifecycle setup when the app
 * shell or lifecycle owner changes.
 */
package web

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import app.analytics.AemPageTracking
import app.billing.WindowFlags
import app.navigation.AccessLevel
import app.navigation.AccountRefreshState
import app.navigation.GuestAccessState
import app.profile2.AppShell
import app.profile2.PageState
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
fun WebPageShellEffects(
    app: AppShell,
    access: GuestAccessState,
    currentPage: String?,
) {
    // Tracked as Create only on the Create page; every other page reports as WebView.
    AemPageTracking.TrackAemPage(
        pageName = if (app.navigationState.currentPage() == PageState.Create) "Create" else "WebView",
    )

    val lifecycleOwner = LocalLifecycleOwner.current
    val context = LocalContext.current
    DisposableEffect(app, lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                app.libraryStore.setActive(true)
            }
            if (event == Lifecycle.Event.ON_STOP) {
                app.libraryStore.setActive(false)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        app.libraryStore.setActive(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
        (context as? Activity)?.let { activity ->
            WindowFlags.keepScreenOn(activity)
        }
        LifecycleDisposable(lifecycleOwner, observer, app)
    }

    // Re-evaluated on each change of access mode or authentication phase, so start can run again
    // after every qualifying change.
    LaunchedEffect(access.accessMode, access.authenticationPhase) {
        if (
            access.accessMode == AccessLevel.Authenticated &&
            access.authenticationPhase != AccountRefreshState.RefreshingAccount
        ) {
            app.sessionHandler.start()
        }
    }
    LaunchedEffect(currentPage) {
        if (!currentPage.isNullOrBlank()) {
            app.profileEditor.loadUserInfo()
        }
    }
}
