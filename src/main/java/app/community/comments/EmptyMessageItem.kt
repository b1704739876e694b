/*
 * Renders the localized empty-list message as a centered, muted 13sp text row across the full
 * width of the list.
 */
package app.community.comments

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.design.AppTheme2
import app.design.noRippleClickable
import app.resources.AppStrings

private class EmptyMessageItem(
    private val onClick: () -> Unit
) {
    @Composable
    fun renderEmptyMessage(scope: LazyItemScope) {
        // Because noRippleClickable comes before padding, the 24dp vertical padding is inside the
        // tappable area, so a tap anywhere in the row calls onClick without a ripple.
        Text(
            text = stringResource(AppStrings.emptyMessage),
            modifier = Modifier
                .fillMaxWidth()
                .noRippleClickable(onClick = onClick)
                .padding(vertical = 24.dp),
            color = AppTheme2.DarkColors.textMuted,
            fontSize = 13.sp,
            textAlign = TextAlign.Center
        )
    }
}
