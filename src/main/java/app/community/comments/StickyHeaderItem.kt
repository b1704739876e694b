/*
 * Draws the play-all control as a header on a tinted background, above the other items. The header
 * is pushed down by however far headerTop is ahead of headerState.
 */
package app.community.comments

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.zIndex
import kotlin.math.roundToInt

private class StickyHeaderItem(
    private val headerTop: Float,
    private val headerState: State<Float>,
    private val color: Color,
    private val alpha: Float,
    private val onClick: () -> Unit
) {
    @Composable
    fun renderStickyHeader(scope: LazyItemScope) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .offset {
                    // Because headerState is read inside the offset lambda, its changes move the
                    // header at placement without recomposing. coerceAtLeast(0f) keeps it from
                    // moving up; for example, headerTop 120 and state 80 shift it 40px down, while
                    // state 150 gives 0.
                    IntOffset(0, (headerTop - headerState.value).coerceAtLeast(0f).roundToInt())
                }
                .zIndex(1f)
                .background(color.copy(alpha = alpha))
                .padding(bottom = listItemSpacing),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            RecommendationPlayAll(onClick)
        }
    }
}
