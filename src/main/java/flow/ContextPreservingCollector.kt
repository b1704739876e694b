@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package flow

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.internal.threadContextElements

/**
 * Forwards each value to the wrapped collector with the thread-context elements of [context]
 * installed around the call.
 */
internal class ContextPreservingCollector(
    collector: FlowCollector<Any?>,
    private val context: CoroutineContext
) : FlowCollector<Any?> {
    /**
     * Computed once here and reused for every emit.
     */
    private val threadState = threadContextElements(context)
    /**
     * Allocated once so emit does not create a new lambda per value.
     */
    private val block: suspend (Any?) -> Unit = {
        collector.emit(it)
    }

    override suspend fun emit(value: Any?) {
        // Each value runs with this collector's context installed.
        collectWithContext(context, value, threadState, block)
    }
}
