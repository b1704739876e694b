/*
 * Adds an empty vertical gap of the given height as a list item, to space out the items around it.
 */
package app.community.comments

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

private class SpacerItem(
    private val height: Dp
) {
    @Composable
    fun renderSpacer(scope: LazyItemScope) {
        Spacer(modifier = Modifier.height(height))
    }
}
