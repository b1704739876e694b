/*
 * Provides two Compose pieces for the profile area. The first is an account-management screen that
 * hands its work to SettingsAccountManagementScreen using values from the shell. The second is a
 * footer for a paged playlist that shows one state for the current load-more choice. The account
 * screen builds its display text once per userId from the current session, wires its busy flag and
 * deactivate action to the shell's sync repository, and routes back to the replay store. The
 * footer centres a spinner, a retry link or an end message in a padded full-width box, coloured
 * from a shared dark palette.
 */
package app.profile2

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.AppServices
import app.design.AppLoadMoreIndicator
import app.design.BrandColors2
import app.design.noRippleClickable
import app.download.UserInfoFormatter
import app.devicephone.SessionState
import app.list.PlaylistChoice
import app.profile.ui.SettingsAccountManagementScreen
import app.resources.AppStrings

@Composable
internal fun AppAccountManagementScreen(
    app: AppShell,
    userId: String,
    modifier: Modifier = Modifier,
) {
    // isDeactivated takes the sync repository's isBusy value, and onBack is a bound reference, so
    // it always acts on the same replayStore instance.
    SettingsAccountManagementScreen(
        accountDisplay = remember(userId) {
            // The session is read once through .value and not observed, so the account text is rebuilt only
            // when userId changes; if the session is not Granted, loginId is passed as null.
            val session = AppServices.instance.authRepository.sessionState.value as? SessionState.Granted
            UserInfoFormatter.build(
                loginId = session?.session?.loginId,
                userId = userId,
            )
        },
        isDeactivated = app.syncRepository.isBusy,
        onBack = app.replayStore::hideAccountManagement,
        onDeactivate = {
            app.syncRepository.deactivateAccount()
        },
        modifier = modifier,
    )
}

@Composable
internal fun PlaylistFooter(
    choice: PlaylistChoice,
    onRetry: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 18.dp, bottom = 24.dp),
        contentAlignment = Alignment.Center,
    ) {
        when (choice) {
            // In the Error branch the 8dp padding follows noRippleClickable, so the space around
            // the retry text also triggers onRetry.
            PlaylistChoice.Loading -> AppLoadMoreIndicator()
            is PlaylistChoice.Error -> Text(
                text = stringResource(AppStrings.loadMoreRetry),
                modifier = Modifier
                    .testTag("playlist_load_more_retry")
                    .noRippleClickable(onClick = onRetry)
                    .padding(8.dp),
                color = palette.textMuted,
                fontSize = 13.sp,
            )
            PlaylistChoice.End -> Text(
                text = stringResource(AppStrings.loadMoreEmpty),
                color = palette.textFaint,
                fontSize = 12.sp,
            )
            // Idle draws nothing, but the Box still keeps its 18dp top and 24dp bottom padding.
            PlaylistChoice.Idle -> Unit
        }
    }
}

/**
 * The palette is fixed to DarkColors whatever the system theme, and is shared by the Error and End
 * texts.
 */
private val palette = BrandColors2.DarkColors
