/*
 * Draws a full-width logout button, and on a click logs an analytics event before running the
 * caller's logout callback.
 */
package app.profile.ui

import app.analytics2.ProfileEvents
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.design.BrandColors2
import app.design.noRippleClickable
import resources.AppStrings

@Composable
fun SettingsAccountActions(onLogout: () -> Unit) {
    val title = stringResource(AppStrings.logOut)
    val buttonBg = BrandColors2.primary
    val buttonShape = RoundedCornerShape(14.dp)
    // The background and test tag are set before the click handler and padding are added, so the
    // 16 dp padding sits inside both the rounded background and the clickable area.
    val modifier = Modifier
        .fillMaxWidth()
        .background(
            BrandColors2.DarkColors.overlayMedium,
            buttonShape
        )
        .testTag("settings_log_out")

    Text(
        text = title,
        modifier = modifier.noRippleClickable {
            // noRippleClickable is used, so a tap gives no ripple feedback.
            onLogoutClick(onLogout)
        }.padding(16.dp),
        color = buttonBg,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center
    )
}

/**
 * The event is always logged with success set to true before onLogout runs. It is logged even if
 * the logout later fails, because nothing checks the callback's outcome.
 */
private fun onLogoutClick(onLogout: () -> Unit) {
    ProfileEvents.logSettingsAction(
        name = "logout",
        action = "click",
        from = "none",
        to = "none",
        success = true,
        page = ProfileEvents.pageParams("settings")
    )
    onLogout()
}
