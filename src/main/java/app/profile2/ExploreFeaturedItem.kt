/*
 * Wraps showFeaturedSection as a lazy list item, passing the shell, layout and showBanner flag
 * through unchanged. The itemScope parameter is accepted by invoke and drawFeatured but not read.
 */
package app.profile2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.design.AppResponsiveLayout

internal class ExploreFeaturedItem(
    private val appShell: AppShell,
    private val layout: AppResponsiveLayout,
    private val showBanner: Boolean,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        drawFeatured(itemScope)
    }

    @Composable
    fun drawFeatured(itemScope: LazyItemScope) {
        showFeaturedSection(appShell, layout, showBanner)
    }
}
