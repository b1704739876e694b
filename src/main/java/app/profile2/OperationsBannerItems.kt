/*
 * Renders the banner at a lazy-list index as a fixed-width panel with a one-based position; an
 * index outside banners throws.
 */
package app.profile2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.width
import feed.OperationsBanner

internal class OperationsBannerItems(
    private val banners: List<OperationsBanner>,
    private val enabled: Boolean,
    private val onClick: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.content(index: Int) {
        FeedPanel(banners[index], index + 1, enabled, Modifier.width(WideBannerWidth), onClick)
    }
}
