package app.profile2

import app.download.ProfileWorkCoordinator

/**
 * Two-argument callback that passes both nullable strings, in order, to the coordinator's
 * openCreationResultFromNotification.
 */
internal class OpenCreationResultRef(private val coordinator: ProfileWorkCoordinator) : (String?, String?) -> Unit {
	override fun invoke(p1: String?, p2: String?) {
		coordinator.openCreationResultFromNotification(p1, p2)
	}
}
