package app.profile2

import app.download.ProfileWorkCoordinator

/**
 * Each invocation is forwarded to the coordinator's closeCreationResult, with nothing returned.
 */
internal class CloseCreationResultRef(private val coordinator: ProfileWorkCoordinator) : () -> Unit {
	override fun invoke() {
		coordinator.closeCreationResult()
	}
}
