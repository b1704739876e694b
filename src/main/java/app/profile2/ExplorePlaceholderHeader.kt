/*
 * Draws a full-width shimmer block that is 88 dp tall, inset 20 dp on both sides and rounded with
 * 20 dp corners. Its progress is read once into a local through readShimmerProgress from the state
 * supplied by the caller.
 */
package app.profile2

import app.community.comments.MessageShimmerBlock as ExploreShimmerBlock
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class ExplorePlaceholderHeader(private val shimmerState: State<Float>) {
    @Composable
    fun renderPlaceholder(item: LazyItemScope) {
        val progress = readShimmerProgress(shimmerState)

        ExploreShimmerBlock(
            progress = progress,
            cornerRadius = 20.dp,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .height(88.dp)
        )
    }

}
