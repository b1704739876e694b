/*
 * Provides one shared composable lambda that shows the app version text inside a row.
 */
package app.profile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import resources.AppStrings

object SettingsAboutLambdas {
    private val aboutRowLambda: @Composable RowScope.() -> Unit = {
        SettingsAboutVersionRow.renderAboutVersion(this)
    }

    val getAboutRowLambda: @Composable RowScope.() -> Unit
        get() = aboutRowLambda

    private object SettingsAboutVersionRow {
        @Composable
        fun renderAboutVersion(rowScope: RowScope) {
            // The version is a fixed string literal passed as the format argument to the
            // appVersion resource, so it does not read the installed build's version.
            Text(
                text = stringResource(AppStrings.appVersion, "0.2.15-cn"),
                color = AboutColors.versionColor,
                fontSize = 14.sp
            )
        }
    }
}
