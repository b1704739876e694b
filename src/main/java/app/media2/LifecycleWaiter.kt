/*
 * Suspends a coroutine until a Lifecycle is started, using an observer that resumes it on onStart.
 */
package app.media2

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** Suspends until this lifecycle has reached at least [Lifecycle.State.STARTED]. */
suspend fun Lifecycle.awaitStarted() {
    // Returns at once when the lifecycle is already started or resumed, so no observer is added.
    if (currentState.isAtLeast(Lifecycle.State.STARTED)) {
        return
    }
    var observer: DefaultLifecycleObserver? = null
    try {
        suspendCancellableCoroutine<Unit> { continuation ->
            observer = object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) {
                    continuation.resume(Unit)
                }
            }
            addObserver(observer!!)
        }
    } finally {
        // Runs after both resume and cancellation, so the observer does not stay registered.
        observer?.let { removeObserver(it) }
    }
}
