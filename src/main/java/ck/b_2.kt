@file:JvmName("b_2")
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ck

import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.jvm.internal.probeCoroutineResumed
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.unboxState

/**
 * Runs [block] on the calling thread, without dispatching, up to its first
 * suspension point; the thread context of [completion] is applied meanwhile.
 */
internal fun <R, T> a(
    block: suspend R.() -> T,
    receiver: R,
    completion: Continuation<T>,
) {
    val probe = probeCoroutineCreated(completion)
    val value = try {
        val ctx = probe.context
        val undispatchedResult = updateThreadContext(ctx, null)
        try {
            probeCoroutineResumed(probe)
            block.startCoroutineUninterceptedOrReturn(receiver, probe)
        } finally {
            // Restored in finally so the value from updateThreadContext is undone even when block throws
            // synchronously.
            restoreThreadContext(ctx, undispatchedResult)
        }
    } catch (e: Throwable) {
        // A synchronous throw is delivered to probe instead of escaping to the caller, and the
        // return keeps probe from being resumed twice.
        probe.resumeWithException(e)
        return
    }
    // When suspended, block resumes probe itself later, so resuming here would resume it twice.
    if (value !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        probe.resume(value as T)
    }
}

internal fun <T, R> ScopeCoroutine<T>.b(
    receiver: R,
    block: suspend R.() -> T,
): Any? {
    val value = try {
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        // Wrapping the throw in CompletedExceptionally lets it pass through makeCompletingOnce like a returned value.
        CompletedExceptionally(e)
    }
    if (value === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val state = makeCompletingOnce(value)
    return when {
        state === COMPLETING_WAITING_CHILDREN -> {
            COROUTINE_SUSPENDED
        }
        state is CompletedExceptionally -> {
            throw state.cause
        }
        else -> state.unboxState()
    }
}

internal fun <T, R> ScopeCoroutine<T>.c(
    receiver: R,
    block: suspend R.() -> T,
): Any? {
    val result = try {
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) return result
    val state = makeCompletingOnce(result)
    return when {
        state is CompletedExceptionally -> {
            val cause = state.cause
            /* rethrown unless it is a TimeoutCancellationException raised for this very coroutine */
            if (cause !is TimeoutCancellationException || cause.coroutine !== this)
                throw cause
            /* the block's own failure is still rethrown */
            if (result is CompletedExceptionally) throw result.cause
            result
        }
        state === COMPLETING_WAITING_CHILDREN -> {
            COROUTINE_SUSPENDED
        }
        else -> state.unboxState()
    }
}
