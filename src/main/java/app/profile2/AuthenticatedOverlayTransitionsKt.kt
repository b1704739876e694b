/*
 * Slides full-screen content in from the right when open becomes true and back out past the right
 * edge when it becomes false, animating the x offset over 380 ms. A slideOpen flag keeps the
 * content composed after closing, then drops it once the slide has finished. Passing forceOpen
 * keeps the content composed even while closed.
 */
package app.profile2

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.design.noRippleClickable
import dialog.DeveloperInteractionModifiers
import kotlinx.coroutines.delay

@Composable
fun SlideRightOverlay(
    open: Boolean,
    forceOpen: Boolean = false,
    content: @Composable () -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Closed position sits fully past the right edge.
        val offscreen = maxWidth + 100.dp
        val offset by animateDpAsState(
            targetValue = if (open) 0.dp else offscreen,
            animationSpec = tween(380),
            label = "slideRight",
        )
        // Keeps the content composed while it slides out.
        var slideOpen by remember { mutableStateOf(open) }
        // Set during composition rather than in the effect, so the content exists on the same
        // frame open turns true and the slide-in is visible from its start.
        if (open) slideOpen = true
        LaunchedEffect(open, forceOpen) {
            // The 400 ms wait is longer than the 380 ms tween, so content is removed only after it
            // is off screen. If open turns true again during the wait, the changed keys cancel
            // this effect and the removal never happens.
            if (!forceOpen && !open && slideOpen) {
                delay(400)
                slideOpen = false
            }
        }
        Box(
            DeveloperInteractionModifiers.pageInteraction(
                Modifier.fillMaxSize().offset(x = offset),
            ).noRippleClickable(enabled = open, onClick = {}),
        ) {
            if (slideOpen) content()
        }
    }
}
