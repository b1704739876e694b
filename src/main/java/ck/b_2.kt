@file:JvmName("b_2")
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ck

import bk.j0_2
import bk.y_2
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.jvm.internal.probeCoroutineResumed
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import wj.b0_2
import wj.b2_2
import wj.s2_2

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
        val undispatchedResult = j0_2.i(ctx, null)
        try {
            probeCoroutineResumed(probe)
            block.startCoroutineUninterceptedOrReturn(receiver, probe)
        } finally {
            // Restored in finally so the value from j0_2.i is undone even when block throws
            // synchronously.
            j0_2.f(ctx, undispatchedResult)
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

internal fun <T, R> y_2<T>.b(
    receiver: R,
    block: suspend R.() -> T,
): Any? {
    val value = try {
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        // Wrapping the throw in b0_2 lets it pass through s0 like a returned value.
        b0_2(e)
    }
    if (value === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val state = s0(value)
    return when {
        state === b2_2.b -> {
            COROUTINE_SUSPENDED
        }
        state is b0_2 -> {
            throw state.a
        }
        else -> b2_2.h(state)
    }
}

internal fun <T, R> y_2<T>.c(
    receiver: R,
    block: suspend R.() -> T,
): Any? {
    val result = try {
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        b0_2(e)
    }
    if (result === COROUTINE_SUSPENDED) return result
    val state = s0(result)
    return when {
        state is b0_2 -> {
            val cause = state.a
            /* rethrown unless it is an s2_2 raised for this very coroutine */
            if (cause !is s2_2 || cause.a !== this)
                throw cause
            /* the block's own failure is still rethrown */
            if (result is b0_2) throw result.a
            result
        }
        state === b2_2.b -> {
            COROUTINE_SUSPENDED
        }
        else -> b2_2.h(state)
    }
}
