/*
 * Renders an account-management settings page in Jetpack Compose: a top bar with a back action, a
 * card showing the current account value, and a centered deactivate action. The only state the
 * screen owns is whether the confirmation dialog is visible. Tapping the deactivate row sets that
 * flag, and the caller's onDeactivate runs only after the user confirms in the dialog. The account
 * text and the deactivated status come from parameters, so the caller decides when the screen
 * changes, and SettingsSubPageTopBar takes its title, back tag and back action from the caller.
 */
package app.profile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.design.AppIcon
import app.design.IconType
import app.design.LayoutDefaults
import app.design.noRippleClickable
import app.resources.ResourceIds
import dialog.HHConfirmDialog
import dialog.ConsentKind

@Composable
fun SettingsAccountManagementScreen(
    accountDisplay: String,
    isDeactivated: Boolean,
    onBack: () -> Unit,
    onDeactivate: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The width is read from LocalConfiguration, so the layout is recomputed when the
    // configuration changes; of the result, only listContentInset is used here, as the side inset
    // of the content column.
    val layout = LayoutDefaults.computeLayout(LocalConfiguration.current.screenWidthDp.dp.value)
    // Plain remember keeps this flag only for the life of this composition; it is not saved if the
    // composition is recreated.
    var dialogShown by remember { mutableStateOf(false) }
    // The outer Box holds the page column and, while the flag is set, the dialog as a second
    // child, so the dialog is composed on top of the page.
    Box(
        modifier
            .fillMaxSize()
            .background(AppColors.screenBackground())
    ) {
        Column(Modifier.fillMaxSize()) {
            SettingsSubPageTopBar(
                title = stringResource(id = ResourceIds.Y8),
                backTestTag = "settings_account_management_back",
                onBack = onBack
            )
            // The two padding calls add up: the horizontal inset with no vertical padding, then an
            // extra 16dp above the content.
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = layout.listContentInset, vertical = 0.dp)
                    .padding(top = 16.dp)
                    .testTag("settings_account_management_screen")
            ) {
                Text(
                    text = stringResource(id = ResourceIds.X8),
                    modifier = Modifier.padding(horizontal = 4.dp),
                    color = AppColors.mutedText(),
                    fontSize = 12.sp
                )
                Spacer(Modifier.height(8.dp))
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(AppColors.cardBackground())
                        .padding(horizontal = 12.dp)
                ) {
                    // testTag comes before padding in the chain, so the tagged bounds include the
                    // 16dp vertical padding.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .testTag("settings_account_management_current_account")
                            .padding(vertical = 16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) gives the label all width the value doesn't use, which pushes
                        // the value to the end; a long value is cut to one line with an ellipsis
                        // instead of wrapping.
                        Text(
                            text = stringResource(id = ResourceIds.j9),
                            modifier = Modifier.weight(1f),
                            color = AppColors.primaryText(),
                            fontSize = 14.sp
                        )
                        Text(
                            text = accountDisplay,
                            modifier = Modifier.testTag("settings_account_management_current_account_value"),
                            color = AppColors.mutedText(),
                            fontSize = 14.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                Spacer(Modifier.height(24.dp))
                // The label resource depends on isDeactivated, and the click is disabled in that
                // same state, so the dialog can't be opened again once deactivated. Padding comes
                // after the clickable modifier, so the whole padded card is the touch target.
                Text(
                    text = stringResource(
                        id = if (isDeactivated) ResourceIds.p9 else ResourceIds.o9
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(AppColors.cardBackground())
                        .testTag("settings_account_management_deactivate")
                        .noRippleClickable(enabled = !isDeactivated) { dialogShown = true }
                        .padding(vertical = 16.dp),
                    color = AppColors.deactivateText(),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center
                )
            }
        }
        // The dialog is composed only while the flag is true; clearing the flag removes it.
        if (dialogShown) {
            // onConfirm clears the flag before calling onDeactivate, so the dialog closes whatever
            // the caller does next, while onDismiss only clears the flag and nothing else happens.
            HHConfirmDialog(
                title = stringResource(id = ResourceIds.m9),
                text = stringResource(id = ResourceIds.l9),
                onConfirm = {
                    dialogShown = false
                    onDeactivate()
                },
                onDismiss = { dialogShown = false },
                confirmText = stringResource(id = ResourceIds.k9),
                dismissText = stringResource(id = ResourceIds.P0),
                kind = ConsentKind.DarkStacked,
                confirmTag = "settings_account_management_deactivate_confirm",
                cancelTag = "settings_account_management_deactivate_cancel"
            )
        }
    }
}

/**
 * The title is centered across the full bar width and the back button is drawn over its start
 * edge, so the title stays centered whether or not the button is there.
 */
@Composable
fun SettingsSubPageTopBar(
    title: String,
    backTestTag: String,
    onBack: () -> Unit
) {
    // stringResource is composable and can't be called inside the semantics lambda, so the label
    // is read here first.
    val backLabel = stringResource(id = ResourceIds.d)
    Box(
        Modifier
            .fillMaxWidth()
            .height(AppDimens.topBarHeight())
            .padding(horizontal = AppDimens.startPadding(), vertical = 0.dp)
    ) {
        Text(
            text = title,
            modifier = Modifier.align(Alignment.Center),
            color = AppColors.topBarContent(),
            fontSize = 16.sp,
            letterSpacing = 0.32.sp
        )
        // The back target fills the bar's height at a fixed width, and its content description
        // gives screen readers a label for the otherwise unlabeled icon.
        Box(
            Modifier
                .align(Alignment.CenterStart)
                .fillMaxHeight()
                .width(AppDimens.backButtonWidth())
                .testTag(backTestTag)
                .semantics { contentDescription = backLabel }
                .noRippleClickable(onClick = onBack),
            contentAlignment = Alignment.CenterStart
        ) {
            // The icon uses the same tint as the title, so the bar's content has one color.
            AppIcon(type = IconType.Back, size = 26.dp, tint = AppColors.topBarContent())
        }
    }
}
