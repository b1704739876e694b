@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package flow

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.NopCollector
import kotlinx.coroutines.flow.internal.SendingCollector
import kotlinx.coroutines.flow.internal.StackFrameContinuation
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.threadContextElements
import kotlinx.coroutines.internal.updateThreadContext

/**
 * Sending and no-op collectors are returned as they are, and any other collector is wrapped.
 */
internal fun safeCollector(collector: FlowCollector<Any?>, context: CoroutineContext): FlowCollector<Any?> {
    return collector.wrapCollector(context)
}

/**
 * Runs [block] undispatched with the thread-context elements of [context] installed,
 * restoring the previous state afterwards.
 */
internal suspend fun collectWithContext(
    context: CoroutineContext,
    value: Any?,
    oldState: Any? = threadContextElements(context),
    block: suspend (Any?) -> Unit
) {
    // block starts on the current thread without dispatch. If it suspends, startCoroutine returns at once
    // and the finally block restores the state then, before this coroutine suspends.
    return suspendCoroutineUninterceptedOrReturn { continuation ->
        // Returns the previous state, which the finally block restores even if block throws.
        val state = updateThreadContext(context, oldState)
        try {
            block.startCoroutineUninterceptedOrReturn(value, StackFrameContinuation(continuation, context))
        } finally {
            restoreThreadContext(context, state)
        }
    }
}

/**
 * These two collector types are passed through unwrapped.
 */
private fun FlowCollector<Any?>.wrapCollector(context: CoroutineContext): FlowCollector<Any?> = when (this) {
    is SendingCollector<*>, is NopCollector -> this
    else -> ContextPreservingCollector(this, context)
}
