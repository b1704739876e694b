/*
 * Renders the popular template at a lazy-list index as a card. The list is read from the playlist
 * store on each composition, and the card receives a one-based position.
 */
package app.profile2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Rect

internal class PopularTemplatesItems(
    private val viewModel: AppShell,
    private val enabled: Boolean,
    private val rect: Rect,
) {
    @Composable
    fun LazyItemScope.content(index: Int) {
        val template = viewModel.playlistStore.popularTemplates[index]
        ItemCard(viewModel, template, index + 1, enabled, rect)
    }
}
