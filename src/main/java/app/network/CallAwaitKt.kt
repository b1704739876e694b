package app.network

import kotlinx.coroutines.suspendCancellableCoroutine
import mm.c0_2
import mm.e_2

/**
 * Enqueues this call and suspends until [AwaitCallback] resumes the coroutine.
 * The same callback is registered as the cancellation handler of the coroutine.
 */
suspend fun e_2.awaitCall(): c0_2 {
    return suspendCancellableCoroutine { continuation ->
        val callback = AwaitCallback(call = this@awaitCall, continuation = continuation)
        e(callback)
        // The callback is enqueued first and then registered for cancellation, so both paths share
        // one object.
        continuation.invokeOnCancellation(callback)
    }
}
