package app.profile2

import app.profile.PlayerViewModel

/**
 * Clears the router's detail only when profileInfo is this exact view model instance, checked by
 * reference.
 */
internal class DismissSuspend(private val appShell: AppShell, private val viewModel: PlayerViewModel) {
	fun invokeSuspend() {
		if (appShell.userStore.profileInfo === viewModel) appShell.playlistRouter.clearDetail()
	}
}
