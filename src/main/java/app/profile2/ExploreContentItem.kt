/*
 * Renders one lazy-list entry whose body depends on the playlist store's load state: a muted
 * message while loading or empty, a tappable retry prompt for either error state, and the full
 * content once loaded. The surrounding box takes its minimum height from the banner carousel
 * height. Retrying selects the store's current category again.
 */
package app.profile2

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.design.AppResponsiveLayout
import app.design.AppTheme2
import app.design.noRippleClickable
import app.resources.ResourceIds
import dialog.LoadState

class ExploreContentItem(
    private val viewModel: AppShell,
    private val layout: AppResponsiveLayout,
    private val saveToHistory: Boolean
) {
    @Composable
    fun renderItem(item: LazyItemScope) {
        // This value is used as a minimum, not a fixed height. The box can grow taller for
        // content, but it never shrinks below this while a short message is shown.
        val animatedHeight = getBannerCarouselHeight()

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = animatedHeight),
            contentAlignment = Alignment.TopStart
        ) {
            // Only the error branch responds to taps. The loading and empty texts use the muted
            // colour and take no input, while the retry text uses the primary colour to stand out.
            when (viewModel.playlistStore.loadState) {
                LoadState.Loading -> Text(
                    text = stringResource(ResourceIds.exploreLoadingText),
                    modifier = Modifier.fillMaxWidth().padding(vertical = 28.dp),
                    color = AppTheme2.DarkColors.textMuted,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center
                )

                LoadState.Empty -> Text(
                    text = stringResource(ResourceIds.exploreEmptyText),
                    modifier = Modifier.fillMaxWidth().padding(vertical = 28.dp),
                    color = AppTheme2.DarkColors.textMuted,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center
                )

                // NetworkError and Error share one branch, so both show the same retry text and
                // run the same retry action.
                LoadState.NetworkError, LoadState.Error -> Text(
                    text = stringResource(ResourceIds.exploreRetryText),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 28.dp)
                        .noRippleClickable { retry(viewModel) },
                    color = AppTheme2.primary,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center
                )

                // The saveToHistory flag is not used here and is only passed through to the
                // content display.
                LoadState.Content -> DisplayContent(viewModel, layout, saveToHistory)
            }
        }
    }

    /**
     * Re-issues the selection for the category id the store currently holds, so a retry targets
     * whichever category was last selected instead of choosing a new one.
     */
    private fun retry(viewModel: AppShell) {
        viewModel.playlistStore.selectCategory(viewModel.playlistStore.currentId)
    }

}
