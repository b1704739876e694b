/*
 * Adapts a Boolean callback into a FlowCollector by passing each collected value straight to the
 * action.
 */
package app.profile2

import kotlinx.coroutines.flow.FlowCollector

internal class BooleanFlowAdapter(
    private val action: (Boolean) -> Unit
) : FlowCollector<Boolean> {
    suspend fun emitValue(value: Boolean) {
        action(value)
    }

    override suspend fun emit(value: Boolean) = emitValue(value)
}
