package app.profile2

import app.profile.PlayerViewModel
import zj.f_2

internal class CollectIdentitySuspend(private val viewModel: PlayerViewModel) {
	suspend fun invokeSuspend() {
		// Each mapped pair coming out of f_2.j is written by PairLogCollector.
		f_2.j(
			MappingFlow(viewModel.stateFlow)
		).collect(PairLogCollector)
	}
}
