/*
 * Shows the home list caption as a lazy-list item, in small muted text from the dark palette with
 * 16.dp padding.
 */
package app.profile2

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.design.AppTheme2
import app.resources.ResourceIds

internal object HomeScreenLambdas {
    /**
     * The LazyItemScope receiver lets this be passed straight to a lazy list's item call.
     */
    val itemLambda: @Composable (LazyItemScope.() -> Unit) = {
        Text(
            text = stringResource(ResourceIds.homeListCaption),
            modifier = Modifier.padding(16.dp),
            color = AppTheme2.DarkColors.textMuted,
            fontSize = 12.sp
        )
    }
}
