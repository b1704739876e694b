/*
 * A cold flow adapter: each collect subscribes to the upstream once and wraps that collector, so
 * the mapping runs separately for every collector with no shared state or buffering.
 */
package app.profile2

import app.profile.CreationResultDetailState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each detail state to its (generation id, selected song id) pair.
internal class MappingFlow(private val upstream: Flow<CreationResultDetailState>) :
	Flow<Pair<String?, String?>> {
	override suspend fun collect(collector: FlowCollector<Pair<String?, String?>>) {
		upstream.collect(MappingCollector(collector))
	}
	private class MappingCollector(private val downstream: FlowCollector<Pair<String?, String?>>) :
		FlowCollector<CreationResultDetailState> {
		override suspend fun emit(value: CreationResultDetailState) {
			// Null ids pass through unchanged, and repeated equal pairs are emitted here rather
			// than filtered.
			downstream.emit(Pair(value.generationId, value.selectedSongId))
		}
	}
}
