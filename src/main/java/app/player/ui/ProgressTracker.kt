/*
 * Reconciles two position sources, a last known position and a read target from a snapshot, and
 * decides which one to show. Jumps between them are animated over 250 ms. Each new observation
 * goes to update, then valueAt gives the shown value and isAnimating tells whether it is still
 * moving. markFinished stops the animation and pins the value to the read target.
 */
package app.player.ui

import kotlin.math.abs

class ProgressTracker(
    initialPositionMs: Long?,
    initialTargetMs: Long?,
    private val generationGate: Long?
) {
    private var start = 0.0
    private var target = 0.0
    private var startedAt: Long? = null
    private var finished = false
    // Whether the shown value follows the last read target instead of the last known position.
    private var targetAccepted = generationGate == null && initialTargetMs != null && initialTargetMs > 0
    private var lastTarget = initialTargetMs
    private var lastPosition = initialPositionMs

    fun update(
        latest: Long?,
        read: Long?,
        now: Long,
        animationsEnabled: Boolean,
        loadGeneration: Long?,
        initialPositionMs: Long?,
        loadStartedAtMs: Long?,
        isReady: Boolean
    ) {
        val value = valueAt(now)
        // Losing the read target clears acceptance and any animation, so the value falls back to
        // the last known position.
        if (lastTarget != null && read == null) {
            targetAccepted = false
            finished = false
            startedAt = null
        }
        val positionChanged = latest != null && latest != lastPosition
        if (latest != null) lastPosition = latest
        lastTarget = read
        // The value animates toward a new positive position only while the read target is not yet
        // accepted and the tracker is not finished.
        if (positionChanged && latest != null && latest > 0 && !targetAccepted && !finished && animationsEnabled) {
            start = value
            target = latest.toDouble()
            startedAt = now
        }
        val nextTarget = lastPosition
        // With a gate, only a strictly newer load generation counts; a missing generation is
        // rejected.
        val generationAccepted =
            generationGate == null || loadGeneration?.let { it > generationGate } == true
        // A read may run ahead of the initial position by the time elapsed since loading began
        // plus 1500 ms. For example, position 10000, load start 1000 and now 4000 allow reads from
        // 10000 to 14500.
        val acceptedInitialTarget =
            nextTarget != null &&
                initialPositionMs == nextTarget &&
                loadStartedAtMs != null &&
                read != null &&
                read >= nextTarget &&
                read - nextTarget <= (now - loadStartedAtMs).coerceAtLeast(0L) + 1_500L
        // Otherwise, a read within 1500 ms of the last position is also taken as consistent.
        val nextTargetIsValid = nextTarget == null || read == null || nextTarget == 0L || abs(read - nextTarget) <= 1_500L || acceptedInitialTarget
        if (generationAccepted && isReady && read != null && (nextTarget == null && read > 0 || nextTarget != null && nextTargetIsValid)) {
            // With no known position, a read target beyond 1500 ms is animated in rather than
            // shown as a jump.
            if (!targetAccepted && !finished && lastPosition == null && read > 1_500L && animationsEnabled) {
                start = value
                target = read.toDouble()
                startedAt = now
            }
            targetAccepted = true
        }
    }

    fun valueAt(now: Long): Double {
        val animationStart = startedAt
        if (animationStart != null && isAnimating(now)) {
            // Smoothstep easing over the 250 ms transition.
            val progress = ((now - animationStart) / 250.0).coerceIn(0.0, 1.0)
            val eased = progress * progress * (3 - 2 * progress)
            return start + (target - start) * eased
        }
        val endPosition = lastTarget
        if (targetAccepted && endPosition != null) return endPosition.toDouble()
        return (lastPosition ?: 0L).toDouble()
    }

    fun isAnimating(now: Long): Boolean {
        val animationStart = startedAt ?: return false
        return now - animationStart < 250L
    }

    fun markFinished() {
        finished = true
        targetAccepted = true
        startedAt = null
    }
}
