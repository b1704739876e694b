package app.profile2

import app.profile.PlayerViewModel
import kotlinx.coroutines.flow.distinctUntilChanged

internal class CollectIdentitySuspend(private val viewModel: PlayerViewModel) {
	suspend fun invokeSuspend() {
		// Each mapped pair coming out of distinctUntilChanged is written by PairLogCollector.
		MappingFlow(viewModel.stateFlow)
			.distinctUntilChanged()
			.collect(PairLogCollector)
	}
}
