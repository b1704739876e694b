package app.profile2

import app.download.ProfileWorkCoordinator

/**
 * Zero-argument callback that closes the creation result through the given coordinator.
 */
internal class CloseCreationResultFromFlowRef(private val coordinator: ProfileWorkCoordinator) : () -> Unit {
	override fun invoke() {
		coordinator.closeCreationResult()
	}
}
