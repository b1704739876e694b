/*
 * Renders the popular-templates title banner as a lazy list item. It passes 32 as the third
 * argument to showOperationsBanner when the playlist store already holds playlists, and 0 when it
 * holds none.
 */
package app.profile2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.design.AppResponsiveLayout
import app.resources.ResourceIds

internal class ExploreCountItem(private val layout: AppResponsiveLayout, private val appShell: AppShell) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        drawCount(itemScope)
    }

    @Composable
    fun drawCount(itemScope: LazyItemScope) {
        showOperationsBanner(
            stringResource(ResourceIds.explorePopularTitle),
            layout,
            if (appShell.playlistStore.playlists.isNotEmpty()) 32 else 0
        )
    }
}
