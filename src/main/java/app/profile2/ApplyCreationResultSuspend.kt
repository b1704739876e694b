/*
 * Applies the generation to the player view model with the user's works items when one is given,
 * then refreshes the playlist router's detail for that view model in every case.
 */
package app.profile2

import app.profile.PlayerViewModel
import music.create.MyGeneration

internal class ApplyCreationResultSuspend(
	private val generation: MyGeneration?,
	private val appShell: AppShell,
	private val viewModel: PlayerViewModel
) {
	fun invokeSuspend() {
		if (generation != null) {
			viewModel.applyGeneration(generation, appShell.userStore.worksItems)
		}
		appShell.playlistRouter.refreshDetail(viewModel)
	}
}
