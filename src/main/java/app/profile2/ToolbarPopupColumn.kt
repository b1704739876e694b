/*
 * Arranges popup entries as a full-width column, stacked from the top and aligned to the start.
 * The given padding is applied above and below. The content lambda runs in ColumnScope, so callers
 * can use column-only modifiers such as weight.
 */
package app.profile2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

class ToolbarPopupColumn(
    private val padding: Dp,
    private val content: @Composable ColumnScope.() -> Unit,
) {
    @Composable
    fun RenderContent() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}
