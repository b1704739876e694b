/*
 * Draws a loading grid of two rows with pageSize cells each, every cell a square tile above a
 * shorter caption bar, all painted by one shared shimmer modifier. The shimmer phase is a
 * State<Float> read only while drawing, so animation frames redraw the tiles without recomposing
 * the grid. When the grid is not visible or not resumed, the phase is a remembered constant of
 * -240.
 */
package app.profile.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import kotlin.math.abs

@Composable
internal fun MineLoadingSkeleton(
    pageSize: Int,
    isVisible: Boolean,
    modifier: Modifier = Modifier,
) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Observing the lifecycle as State recomposes this function whenever it enters or leaves
    // RESUMED, which swaps between the two shimmer branches.
    val isResumed by lifecycle.currentStateAsState()
    val shellModifier = modifier.fillMaxWidth()
    // The shimmer only animates while visible and resumed; otherwise it rests at its start phase.
    val shimmerOffset =
        if (isVisible && isResumed.isAtLeast(Lifecycle.State.RESUMED)) {
            // Because this transition sits inside one branch, leaving that branch discards it, and
            // re-entering starts the sweep again from -240.
            val transition = rememberInfiniteTransition(label = "mine-grid-shimmer")
            // The phase moves linearly from -240 to 1200, a 1440 px sweep in 1400 ms or about 1.03
            // px per ms, then restarts at -240.
            transition
                .animateFloat(
                    initialValue = -240f,
                    targetValue = 1200f,
                    animationSpec =
                        infiniteRepeatable(
                            animation = tween(durationMillis = 1400, easing = LinearEasing),
                        ),
                    label = "mine-grid-shimmer-phase",
                )
        } else {
            remember { mutableStateOf(-240f) }
        }
    val placeholder =
        Modifier.shimmerModifier(shimmerOffset)

    Column(
        modifier = shellModifier.padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Two rows are always drawn. weight(1f) splits each row evenly, so with pageSize 3 each
        // cell gets a third of the width left after two 2 dp gaps.
        repeat(2) { rowIndex ->
            Row(
                modifier = Modifier,
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                repeat(pageSize) { columnIndex ->
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The tile's height equals its weighted width, and clipping before the
                        // shimmer keeps the gradient inside the rounded corners.
                        Box(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .aspectRatio(1f)
                                    .clip(RoundedCornerShape(10.dp))
                                    .then(placeholder),
                        )
                        Box(
                            modifier =
                                Modifier
                                    .fillMaxWidth(0.72f)
                                    .height(18.dp)
                                    .clip(RoundedCornerShape(5.dp))
                                    .then(placeholder),
                        )
                    }
                }
            }
        }
    }
}

// True when the difference of the two positions lies within one pixel of the target offset.
fun isNearOffset(current: Int, reference: Int, targetOffset: Float): Boolean =
    abs(current - reference - targetOffset) < 1f

/**
 * The brush is built once per cached size, while the phase is read only in onDrawBehind, so a
 * changing phase triggers redraws alone.
 */
private fun Modifier.shimmerModifier(offsetState: State<Float>): Modifier =
    this.drawWithCache {
        // The gradient runs from x -220 to 0, and outside that span it holds the 0.05-alpha end
        // color, so only a 220 px band is brighter.
        val brush =
            Brush.linearGradient(
                colors =
                    listOf(
                        Color.White.copy(alpha = 0.05f),
                        Color.White.copy(alpha = 0.14f),
                        Color.White.copy(alpha = 0.05f),
                    ),
                start = Offset(-220f, 0f),
                end = Offset(0f, 0f),
            )
        onDrawBehind {
            val phase = offsetState.value
            // Translating by phase and drawing at -phase cancel out, so the rectangle always
            // covers the element while the gradient shifts right by phase. At 500 the bright band
            // spans x 280 to 500, and at -240 it lies off the left edge.
            withTransform({ translate(left = phase, top = 0f) }) {
                drawRect(
                    brush = brush,
                    topLeft = Offset(-phase, 0f),
                    size = size,
                )
            }
        }
    }
