/*
 * Draws a single small shimmer bar, 116 by 22 dp with 8 dp corners, inset 20 dp from the start and
 * 6 dp from the top. Its progress is obtained through readShimmerProgress from the state supplied
 * by the caller.
 */
package app.profile2

import app.community.comments.MessageShimmerBlock as ExploreShimmerBlock
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class ExplorePlaceholderChip(private val shimmerState: State<Float>) {
    @Composable
    fun renderPlaceholder(item: LazyItemScope) {
        ExploreShimmerBlock(
            progress = readShimmerProgress(shimmerState),
            cornerRadius = 8.dp,
            modifier = Modifier
                .padding(start = 20.dp, top = 6.dp)
                .size(width = 116.dp, height = 22.dp)
        )
    }
}
