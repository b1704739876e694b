/*
 * Turns a pending notification request into nothing, a settings rationale dialog, or the system
 * POST_NOTIFICATIONS prompt, and only acts while non-blocking UI is visible and the screen is
 * resumed. Two saveable flags, pendingLaunch and systemRequestInFlight, are shared by the launched
 * effect, the permission result callback and the dialog callbacks. The effect asks
 * NotificationPermission.resolvePrompt what to do and sets one flag. The result callback clears
 * the in-flight flag and arms the rationale on denial. The dialog callbacks store the never-remind
 * choice and clear pendingLaunch.
 */
package app.notifications

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import app.resources.ResourceIds
import app.push.NotificationPermission
import app.push.NotificationPromptAction
import dialog.HHConfirmDialog as ConfirmDialog
import dialog.ConsentKind

@Composable
fun NotificationPermissionEffect(
    pendingRequest: String?,
    nonBlockingUiVisible: Boolean,
    onConsumed: () -> Unit,
) {
    // Without a hosting activity nothing is composed and no request is handled, since
    // resolvePrompt and startActivity both need the activity.
    val activity = LocalActivity.current ?: return
    val context = LocalContext.current
    // Lifecycle is read as state, so reaching or leaving RESUMED restarts the effect and
    // recomposes the dialog condition below.
    val lifecycle by LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    // Both flags are saveable, so across a configuration change an open rationale or an in-flight
    // system prompt still blocks a second prompt.
    var pendingLaunch by rememberSaveable { mutableStateOf(false) }
    var systemRequestInFlight by rememberSaveable { mutableStateOf(false) }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        systemRequestInFlight = false
        NotificationPermission.onRequestResult(granted)
        // A denial arms the rationale dialog for the next composition, and a grant clears it.
        pendingLaunch = !granted
    }
    // Any change to these five keys cancels and restarts the block. The block has no suspension
    // point, so a restart caused by its own state writes cannot interrupt it partway.
    LaunchedEffect(pendingRequest, nonBlockingUiVisible, lifecycle, pendingLaunch, systemRequestInFlight) {
        // While hidden or not resumed, nothing is consumed and both flags keep their values until
        // the conditions hold again.
        if (!nonBlockingUiVisible || lifecycle != Lifecycle.State.RESUMED) return@LaunchedEffect
        // A pending rationale is dropped whenever rationaleNoLongerApplies returns true, before
        // the new request is considered.
        if (pendingLaunch && NotificationPermission.rationaleNoLongerApplies(context)) {
            pendingLaunch = false
        }
        // While a rationale or system prompt is active, pendingRequest is left untouched and is
        // handled on a later run once both flags are false.
        if (pendingRequest.isNullOrBlank() || pendingLaunch || systemRequestInFlight) return@LaunchedEffect
        val action = NotificationPermission.resolvePrompt(activity)
        // Consumption is reported before acting on the result, even for None, so the caller can
        // clear pendingRequest and the following restart returns early.
        onConsumed()
        when (action) {
            NotificationPromptAction.None -> Unit
            NotificationPromptAction.ExplainSettings -> pendingLaunch = true
            NotificationPromptAction.RequestSystem -> {
                // The flag is set before launching, so the restart it triggers stops at the
                // in-flight check instead of launching again.
                systemRequestInFlight = true
                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }
    // The dialog uses the same visibility and lifecycle conditions as the effect, and
    // pendingLaunch stays true while they fail, so the dialog reappears after resume.
    if (pendingLaunch && nonBlockingUiVisible && lifecycle == Lifecycle.State.RESUMED) {
        NotificationPermissionRationaleDialog(
            onDismiss = { neverRemind ->
                NotificationPermission.setNeverRemind(context, neverRemind)
                pendingLaunch = false
            },
            onSettings = { neverRemind ->
                NotificationPermission.setNeverRemind(context, neverRemind)
                pendingLaunch = false
                val settingsIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On API 26 and above this opens the app's own notification settings screen,
                    // found by the package extra. Older versions use the app details screen,
                    // addressed by a package URI.
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                } else {
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${context.packageName}"),
                    )
                }
                runCatching { activity.startActivity(settingsIntent) }
                    .onFailure {
                        // Fall back to the app details screen when the first settings screen can't be opened.
                        runCatching {
                            // A failure of this fallback is discarded by the inner runCatching,
                            // leaving the user on the current screen with pendingLaunch already
                            // false.
                            activity.startActivity(
                                Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:${context.packageName}"),
                                ),
                            )
                        }
                    }
            },
        )
    }
}

/**
 * Shows the rationale as a non-cancelable confirm dialog with a never-remind checkbox, and passes
 * the checkbox value to whichever callback closes it.
 */
@Composable
internal fun NotificationPermissionRationaleDialog(
    onDismiss: (Boolean) -> Unit,
    onSettings: (Boolean) -> Unit,
) {
    // The value starts false each time the dialog enters composition and survives rotation while
    // it is open.
    var neverRemind by rememberSaveable { mutableStateOf(false) }
    // Because the dialog is not cancelable, back presses are handled here and treated as a dismiss
    // that keeps the checkbox choice.
    BackHandler { onDismiss(neverRemind) }
    ConfirmDialog(
        title = stringResource(ResourceIds.notification_permission_title),
        text = stringResource(ResourceIds.notification_permission_reason),
        confirmText = stringResource(ResourceIds.notification_permission_open_settings),
        dismissText = stringResource(ResourceIds.notification_permission_dismiss),
        fraction = 0.6f,
        cancelable = false,
        kind = ConsentKind.PrivacyConsent,
        onConfirm = { onSettings(neverRemind) },
        onDismiss = { onDismiss(neverRemind) },
        content = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = stringResource(ResourceIds.notification_permission_reason),
                    fontSize = 14.sp,
                    lineHeight = 22.4.sp,
                    color = Color(0xFF7D7D7D),
                    modifier = Modifier.testTag("notification_permission_reason"),
                )
                Spacer(modifier = Modifier.height(16.dp))
                // The whole row toggles the value with a checkbox role, so tapping the label also
                // flips it.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("notification_permission_never_remind")
                        .toggleable(
                            value = neverRemind,
                            role = Role.Checkbox,
                            onValueChange = { neverRemind = it },
                        ),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // With onCheckedChange null, the checkbox only draws the state and leaves
                    // clicks to the toggleable row, so one tap toggles once.
                    Checkbox(
                        checked = neverRemind,
                        onCheckedChange = null,
                        modifier = Modifier.scale(0.7f),
                        colors = CheckboxDefaults.colors(
                            checkedColor = Color(0xFFE8E8E8),
                            uncheckedColor = Color(0xFF7D7D7D),
                            checkmarkColor = Color(0xFF1D1D1D),
                        ),
                    )
                    Text(
                        text = stringResource(ResourceIds.notification_permission_never_remind),
                        fontSize = 14.sp,
                        color = Color(0xFFE8E8E8),
                    )
                }
            }
        },
    )
}
