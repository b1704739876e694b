/*
 * Renders the tags title banner as a lazy list item. The third argument is 32 when the store holds
 * playlists or popular templates, and 0 only when both are empty. For example, no playlists but
 * two templates still gives 32; unlike ExploreEffectItem, tags are not checked.
 */
package app.profile2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.design.AppResponsiveLayout
import app.resources.ResourceIds

internal class ExploreTagsItem(private val layout: AppResponsiveLayout, private val appShell: AppShell) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        drawTags(itemScope)
    }

    @Composable
    fun drawTags(itemScope: LazyItemScope) {
        showOperationsBanner(
            stringResource(ResourceIds.exploreTagsTitle),
            layout,
            if (appShell.playlistStore.playlists.isNotEmpty() ||
                appShell.playlistStore.popularTemplates.isNotEmpty()
            ) 32 else 0
        )
    }
}
