package app.network

import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Response

/**
 * Enqueues this call and suspends until [AwaitCallback] resumes the coroutine.
 * The same callback is registered as the cancellation handler of the coroutine.
 */
suspend fun Call.awaitCall(): Response {
    return suspendCancellableCoroutine { continuation ->
        val callback = AwaitCallback(call = this@awaitCall, continuation = continuation)
        enqueue(callback)
        // The callback is enqueued first and then registered for cancellation, so both paths share
        // one object.
        continuation.invokeOnCancellation(callback)
    }
}
