/*
 * Wraps popup entries in a fixed-width card with 12 dp rounded corners, the theme's card accent
 * color and a shadow. Inside the card, a ToolbarPopupColumn lays out the entries, receiving the
 * padding and content lambda unchanged. Call RenderSurface from composition after constructing the
 * class; the caller's modifier is applied before the width.
 */
package app.profile2

import androidx.compose.foundation.layout.width
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.design.AppTheme2
import androidx.compose.foundation.layout.ColumnScope

class ToolbarPopupSurface(
    private val modifier: Modifier,
    private val width: Dp,
    private val padding: Dp,
    private val content: @Composable ColumnScope.() -> Unit,
) {
    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    fun RenderSurface() {
        Surface(
            modifier = modifier
                .width(width)
                .semantics { testTagsAsResourceId = true },
            shape = RoundedCornerShape(12.dp),
            color = AppTheme2.DarkColors.cardAccent,
            tonalElevation = 0.dp,
            shadowElevation = 8.dp,
            border = null,
            content = {
                ToolbarPopupColumn(
                    padding = padding,
                    content = content,
                ).RenderContent()
            },
        )
    }
}
