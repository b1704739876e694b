/*
 * Draws a loading placeholder for an explore list item. It shows three rows, each with a square
 * shimmer block beside two stacked bars of different widths. Every block is driven by the one
 * shimmer progress state that is passed in. The State object itself is passed rather than its
 * value, and each block reads it through readShimmerProgress.
 */
package app.profile2

import app.community.comments.MessageShimmerBlock as ExploreShimmerBlock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun LazyItemScope.ExploreLoadingItem(shimmerProgress: State<Float>) {
    Column(
        modifier = Modifier.padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        repeat(3) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(13.dp)
            ) {
                // The 54 dp square sits left of the bar stack and is centred against it
                // vertically; the stack is 15 + 8 + 12 = 35 dp tall, so the square overhangs it by
                // about 9.5 dp above and below.
                ExploreShimmerBlock(readShimmerProgress(shimmerProgress), 11.dp, Modifier.size(54.dp))
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    ExploreShimmerBlock(readShimmerProgress(shimmerProgress), 7.dp, Modifier.size(190.dp, 15.dp))
                    ExploreShimmerBlock(readShimmerProgress(shimmerProgress), 7.dp, Modifier.size(130.dp, 12.dp))
                }
            }
        }
    }
}
