/*
 * Renders the store's playlist at a lazy-list index as a card header, passing the zero-based index
 * unchanged.
 */
package app.profile2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class RankBannerItems(
    private val viewModel: AppShell,
    private val enabled: Boolean,
) {
    @Composable
    fun LazyItemScope.content(index: Int) {
        CardHeader(viewModel, viewModel.playlistStore.playlists[index], index, enabled)
    }
}
