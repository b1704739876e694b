/*
 * Draws a narrow shimmer bar, 86 by 22 dp with 8 dp corners, inset 20 dp from the start. It
 * differs from the chip placeholder only in its width and the missing top padding, and it takes
 * progress from the supplied state.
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

class ExplorePlaceholderItem(private val shimmerState: State<Float>) {
    @Composable
    fun renderPlaceholder(item: LazyItemScope) {
        val progress = readShimmerProgress(shimmerState)

        ExploreShimmerBlock(
            progress = progress,
            cornerRadius = 8.dp,
            modifier = Modifier
                .padding(start = 20.dp)
                .size(width = 86.dp, height = 22.dp)
        )
    }
}
