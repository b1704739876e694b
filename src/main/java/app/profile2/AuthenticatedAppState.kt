package app.profile2

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.update.AppUpdateManager
import dialog.ToastController

/**
 * Creates one AppShell per set of arguments. Changing any argument builds a new shell.
 */
@Composable
fun rememberAuthenticatedAppState(
    appUpdateManager: AppUpdateManager,
    toastController: ToastController,
    debugMode: Boolean = true
): AppShell {
    val coroutineScope = rememberCoroutineScope()
    // The application context outlives the activity hosting this composition.
    val applicationContext = LocalContext.current.applicationContext

    return remember(
        coroutineScope,
        applicationContext,
        appUpdateManager,
        toastController,
        debugMode
    ) {
        AppShell(
            coroutineScope,
            applicationContext,
            appUpdateManager,
            toastController,
            debugMode
        ).also { appShell ->
            if (debugMode) {
                // The event flow is started once, when the shell is created, and only in debug
                // mode, which is the default: building its share sheet reports the share requests
                // still pending from before.
                appShell.getEventFlow().getShareSheet()
            }
        }
    }.also { appShell ->
        // The shell follows its screen's lifecycle; home playback starts only while it is resumed.
        val lifecycleOwner = LocalLifecycleOwner.current
        DisposableEffect(appShell, lifecycleOwner) {
            val observer = LifecycleEventObserver { owner, _ -> appShell.onLifecycleChanged(owner.lifecycle.currentState) }
            lifecycleOwner.lifecycle.addObserver(observer)
            onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
        }
    }
}
