package app.profile2

import app.analytics2.OpenOutputStore
import kotlinx.coroutines.flow.FlowCollector

/**
 * Stateless singleton collector that hands each pair's first and second values to
 * OpenOutputStore.setOpenOutput.
 */
internal object PairLogCollector : FlowCollector<Pair<String?, String?>> {
	override suspend fun emit(value: Pair<String?, String?>) {
		OpenOutputStore.setOpenOutput(value.first, value.second)
	}
}
