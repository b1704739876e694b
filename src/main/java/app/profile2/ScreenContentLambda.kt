/*
 * Fills the available space with the messages screen, using the shell's price store as the message
 * source and as the target of the close callback.
 */
package app.profile2

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.community.comments.AppMessagesScreen

@Suppress("ViewModelConstructorInComposable")
internal class ScreenContentLambda(private val appShell: AppShell) :
	@Composable (() -> Unit) {
	@Composable
	override fun invoke() {
		// Each callback is remembered with its target as the key, so the same object is reused
		// across recompositions until the price store or router changes.
		return AppMessagesScreen(
			messages = appShell.priceStore,
			onClose = remember(appShell.priceStore) { CloseFunctionRef(appShell.priceStore) },
			onOpenCreationResult = remember(appShell.playlistRouter) { OpenCreationResultRef(appShell.playlistRouter) },
			modifier = Modifier.fillMaxSize()
		)
	}
}
