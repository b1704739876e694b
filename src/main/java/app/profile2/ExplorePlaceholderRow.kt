/*
 * Draws a horizontally scrolling row of large shimmer cards, each 214 by 196 dp with 20 dp
 * corners, spaced 13 dp apart and padded 20 dp at both ends. renderRow sets up the LazyRow and
 * hands its scope to buildItems, which adds the cards.
 */
package app.profile2

import app.community.comments.MessageShimmerBlock as ExploreShimmerBlock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class ExplorePlaceholderRow(private val shimmerState: State<Float>) {
    @Composable
    fun renderRow(item: LazyItemScope) {
        LazyRow(
            contentPadding = PaddingValues(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(13.dp)
        ) {

            buildItems(this)
        }
    }

    private fun buildItems(lazyRow: LazyListScope) {
        // The count is fixed at three, and every card reads its progress from the same state.
        lazyRow.items(3) {
            ExploreShimmerBlock(
                progress = readShimmerProgress(shimmerState),
                cornerRadius = 20.dp,
                modifier = Modifier.size(width = 214.dp, height = 196.dp)
            )
        }
    }
}
