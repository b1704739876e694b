/*
 * Renders the tag sections as a lazy list item. It hands the shell, the store's tags list, the
 * layout and showBanner to showSectionList. The tags list is re-read from the store on every
 * composition.
 */
package app.profile2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.design.AppResponsiveLayout

internal class ExploreListItem(
    private val appShell: AppShell,
    private val layout: AppResponsiveLayout,
    private val showBanner: Boolean,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        drawList(itemScope)
    }

    @Composable
    fun drawList(itemScope: LazyItemScope) {
        showSectionList(
            appShell,
            appShell.playlistStore.tags,
            layout,
            showBanner
        )
    }
}
