/*
 * Renders the playlists title banner as a lazy list item. Unlike the other title items, it always
 * passes 0 as the third argument and reads no store state, so its output depends only on layout
 * and the string resource.
 */
package app.profile2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.design.AppResponsiveLayout
import app.resources.ResourceIds

internal class ExploreHeaderItem(private val layout: AppResponsiveLayout) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        drawHeader(itemScope)
    }

    @Composable
    fun drawHeader(itemScope: LazyItemScope) {
        showOperationsBanner(
            stringResource(ResourceIds.explorePlaylistsTitle),
            layout,
            0
        )
    }
}
