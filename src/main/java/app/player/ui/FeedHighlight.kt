/*
 * Computes the playback position a feed item should show and smooths jumps in it with a
 * ProgressTracker. The position comes from a latest known position and a native playback snapshot.
 * The snapshot's position is used only when its contentId matches songId and the highlight state
 * from the composition local is absent or active. A tracker is created for each songId and
 * highlight state. An effect feeds the tracker every new input, then writes its value once per
 * frame while it animates. The result is wrapped in an InterruptTimer whose interrupt callback
 * finishes the tracker.
 */
package app.player.ui

import android.animation.ValueAnimator
import android.os.Build
import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import app.media.notify.NativePlaybackSnapshot

/**
 * Defaults to null, so callers with no provider place no activity check on snapshot positions.
 */
internal val LocalFeedHighlightState = staticCompositionLocalOf<FeedHighlightState?> { null }

private fun MutableState<Long>.readTime(): Long = value

private fun MutableState<Long>.writeTime(value: Long) {
    this.value = value
}

private fun MutableState<Int>.readCount(): Int = value

private fun MutableState<Int>.setCount(value: Int) {
    this.value = value
}

/**
 * Pins the tracker to its current target, then bumps the counter; the counter is a key of the
 * LaunchedEffect, so the effect restarts and rewrites the shown value.
 */
private fun ProgressTracker.onHighlightTap(tracker: MutableState<Int>) {
    markFinished()
    tracker.setCount(tracker.readCount() + 1)
}

@Composable
internal fun rememberFeedHighlightPosition(
    songId: String?,
    latestPositionMs: Long?,
    snapshot: NativePlaybackSnapshot?
): InterruptTimer {
    val highlightState = LocalFeedHighlightState.current
    val snapshotPositionMs = snapshot?.takeIf { nativeSnapshot ->
        nativeSnapshot.contentId == songId && (highlightState == null || highlightState.isActive())
    }?.positionMs
    val tracker = remember(songId, highlightState) {
        // The snapshot position seeds the tracker's target only when the snapshot is ready.
        val readyPositionMs = snapshot?.takeIf { it.isReady }?.let { snapshotPositionMs }
        // A generation gate is set only after at least one activation; without it, the tracker
        // accepts snapshots of any load generation.
        val highlightGenerationGate = highlightState?.takeIf { it.activationCount() > 0L }?.let { it.generationAtActivation() }
        ProgressTracker(
            initialPositionMs = latestPositionMs,
            initialTargetMs = readyPositionMs,
            generationGate = highlightGenerationGate
        )
    }
    // Seeds the shown value synchronously so the first composition does not wait for the effect.
    val displayedPositionMs = remember(tracker) { mutableStateOf(tracker.valueAt(SystemClock.uptimeMillis()).toLong()) }
    val interruptCount = remember(tracker) { mutableStateOf(0) }

    LaunchedEffect(tracker, latestPositionMs, snapshotPositionMs, snapshot, interruptCount.readCount()) {
        // ValueAnimator.areAnimatorsEnabled exists only from API 26, so older devices are treated
        // as having animations on.
        val animationsEnabled = Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled()
        tracker.update(
            latest = latestPositionMs,
            read = snapshotPositionMs,
            now = SystemClock.uptimeMillis(),
            animationsEnabled = animationsEnabled,
            loadGeneration = snapshot?.loadGeneration,
            initialPositionMs = snapshot?.initialPositionMs,
            loadStartedAtMs = snapshot?.loadStartedAtMs,
            isReady = snapshot?.isReady == true
        )
        displayedPositionMs.writeTime(tracker.valueAt(SystemClock.uptimeMillis()).toLong())
        // The loop stops once the tracker's 250 ms transition window has passed, so frames are
        // requested only during a transition.
        while (tracker.isAnimating(SystemClock.uptimeMillis())) {
            withFrameNanos {
                displayedPositionMs.writeTime(tracker.valueAt(SystemClock.uptimeMillis()).toLong())
            }
        }
    }

    return InterruptTimer(
        delayMillis = displayedPositionMs.readTime(),
        interrupt = { tracker.onHighlightTap(interruptCount) }
    )
}
