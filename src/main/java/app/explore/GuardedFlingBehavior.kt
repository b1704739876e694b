/*
 * Sends each fling to the wrapped snapping behavior, but checks the edge callbacks twice: once on
 * the starting velocity and again on each scroll step the snapping asks for. Direction is judged
 * only by sign.
 */
package app.explore

import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollScope

/** Wraps [snapping] so that flings and scrolls towards an edge that cannot be scrolled are ignored. */
internal class GuardedFlingBehavior(
    private val snapping: FlingBehavior,
    private val canScrollBackward: () -> Boolean,
    private val canScrollForward: () -> Boolean
) : FlingBehavior {
    private fun isFlingBlocked(initialVelocity: Float): Boolean {
        return (initialVelocity < 0f && !canScrollBackward()) ||
            (initialVelocity > 0f && !canScrollForward())
    }

    override suspend fun ScrollScope.performFling(initialVelocity: Float): Float {
        // A blocked fling consumes nothing, so the whole velocity is handed back as left over.
        if (isFlingBlocked(initialVelocity)) return initialVelocity

        val guardedScope = object : ScrollScope {
            override fun scrollBy(pixels: Float): Float {
                // Returning 0 makes this step count as unconsumed. A zero step is never blocked
                // and is passed through.
                if (isFlingBlocked(pixels)) return 0f
                return this@performFling.scrollBy(pixels)
            }
        }
        return with(guardedScope) {
            with(snapping) {
                performFling(initialVelocity)
            }
        }
    }
}
