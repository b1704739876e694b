/*
 * Shows a centred, dimmed message for an empty list, and the constructor flag chooses which of two
 * string resources it uses.
 */
package app.comment.sheet

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.resources.ResourceIds

internal class EmptyStateText(private val isAlternate: Boolean) {
    /**
     * It is declared as a LazyItemScope extension, so it is called from inside a lazy list item
     * block.
     */
    @Composable
    fun LazyItemScope.renderEmptyText() {
        // When isAlternate is true it uses emptyListTextAlternate, otherwise emptyListText; full
        // width lets TextAlign.Center centre the text across the row.
        Text(
            text = stringResource(if (isAlternate) ResourceIds.emptyListTextAlternate else ResourceIds.emptyListText),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 48.dp),
            color = Color.White.copy(alpha = 0.55f),
            fontSize = 14.sp,
            textAlign = TextAlign.Center
        )
    }
}
