package app.update

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.resources.ResourceIds
import dialog.HHConfirmDialog
import dialog.LocalToastController

/**
 * Offers the update that [manager] has to present. Confirming starts the download and calls
 * [onUpdateStarted]; dismissing snoozes a normal update for a day. A forced update can't be
 * dismissed and stays until it is installed.
 */
@Composable
fun AppUpdateDialog(
    manager: AppUpdateManager,
    onUpdateStarted: () -> Unit,
) {
    val update = manager.pendingUpdate ?: return
    val context = LocalContext.current
    val toastController = LocalToastController.current
    HHConfirmDialog(
        title = update.title?.takeIf { it.isNotBlank() }
            ?: stringResource(ResourceIds.settingsAboutAppUpdate),
        text = update.changelog.joinToString("\n"),
        onConfirm = {
            manager.startDownload(onFailure = {
                toastController?.show(context.getString(ResourceIds.update_download_failed))
            })
            // A normal update leaves the prompt once its download runs.
            manager.clearPendingUpdate()
            onUpdateStarted()
        },
        onDismiss = { manager.snoozeForDay() },
        confirmText = stringResource(ResourceIds.update_status_idle),
        cancelable = !update.forceUpdate,
        confirmTag = "app_update_confirm",
        cancelTag = "app_update_dismiss",
    )
}
