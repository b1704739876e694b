package app.profile2

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.design.noRippleClickable

/**
 * The playlist page's square icon button (shuffle, play): a rounded square with the same 18% white
 * fill as GlassCircle, tagged with contentDescription. The hero's button matches the height of the
 * Play All button beside it; the compact top bar passes the height of its back button.
 */
@Composable
internal fun squareBtn(
    onClick: () -> Unit,
    contentDescription: String,
    icon: @Composable () -> Unit,
    size: Dp = 48.dp,
) {
    Box(
        Modifier
            .size(size)
            .testTag(contentDescription)
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White.copy(.18f))
            .noRippleClickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        icon()
    }
}
