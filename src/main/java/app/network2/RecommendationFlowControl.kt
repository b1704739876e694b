/*
 * Gates requests. Requests that are disallowed, or whose api the filter does not mark as non-auth,
 * get false at once, and the rest are queued under a lock. The state flow exposes a pending
 * marker, and completePending must be given that marker to deliver one result to every queued
 * callback. newGeneration returns a handle that fails the whole queue, unless a newer generation
 * has started since. Callbacks are always invoked outside the lock.
 */
package app.network2

import app.network3.AuthPathFilter
import app.network3.Cancellable
import app.network3.RequestGate
import app.network3.ResultCallback
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class RecommendationFlowControl(
    private val isAllowed: () -> Boolean
) : RequestGate {
    private val lock = Any()
    private val callbacks = linkedMapOf<Long, ResultCallback>()
    private val pendingState = MutableStateFlow<Long?>(null)
    private var nextId = 0L
    private var generation = 0L

    override fun request(api: String, callback: ResultCallback): Cancellable {
        if (!isAllowed() || !AuthPathFilter.isNonAuthApi(api)) {
            callback.onResult(false)
            return Cancellable {}
        }
        val id = synchronized(lock) {
            val created = ++nextId
            callbacks[created] = callback
            // The first queued request publishes its negated id as the pending marker.
            if (pendingState.value == null) pendingState.value = -created
            created
        }
        return Cancellable {
            val cancelled = synchronized(lock) {
                // Cancelling removes and fails only this callback. Emptying the queue clears the
                // marker, and a second cancel finds nothing.
                callbacks.remove(id).also { if (callbacks.isEmpty()) pendingState.value = null }
            }
            cancelled?.onResult(false)
        }
    }

    fun newGeneration(): Cancellable {
        val token = synchronized(lock) { ++generation }
        return Cancellable { completeGeneration(token) }
    }

    fun completePendingDefault() {
        pendingState.value?.let { completePending(it, false) }
    }

    fun completePending(pendingId: Long, success: Boolean) {
        val pending = synchronized(lock) {
            // A stale marker is ignored. For example, request 1 sets -1, cancelling clears it,
            // request 2 sets -2, and completePending(-1) then does nothing.
            if (pendingState.value != pendingId) return
            callbacks.values.toList().also {
                callbacks.clear()
                pendingState.value = null
            }
        }
        pending.forEach { it.onResult(success) }
    }

    val state: StateFlow<Long?> = pendingState.asStateFlow()

    private fun completeGeneration(token: Long) {
        val pending = synchronized(lock) {
            // Bumping again makes any other handle from this generation a no-op as well.
            if (generation != token) return
            ++generation
            callbacks.values.toList().also {
                callbacks.clear()
                pendingState.value = null
            }
        }
        pending.forEach { it.onResult(false) }
    }
}
