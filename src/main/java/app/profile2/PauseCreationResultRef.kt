package app.profile2

import app.download.ProfileWorkCoordinator

/**
 * Callback that pauses the creation result through the coordinator on every call.
 */
internal class PauseCreationResultRef(private val coordinator: ProfileWorkCoordinator) : () -> Unit {
	override fun invoke() {
		coordinator.pauseCreationResult()
	}
}
