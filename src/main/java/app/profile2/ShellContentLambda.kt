/*
 * Fills the available space with the report screen for the given selection store, with dismiss,
 * submit, authentication-expired and toast callbacks bound to the app shell.
 */
package app.profile2

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.comments.ReportScreen
import community.SelectionStore

@Suppress("ViewModelConstructorInComposable")
internal class ShellContentLambda(
	private val selectionStore: SelectionStore,
	private val appShell: AppShell
) : (@Composable () -> Unit) {
	@Composable
	override fun invoke() {
		// Every callback is remembered with its target as the key, so a new object is built only
		// when feedActions or appShell changes, and ReportScreen receives the same instances
		// across recompositions.
		ReportScreen(
			viewModel = selectionStore,
			onDismiss = remember(appShell.feedActions) { CloseNestedRef(appShell.feedActions) },
			onSubmitted = remember(appShell.feedActions) { SubmittedNestedRef(appShell.feedActions) },
			onAuthenticationExpired = remember(appShell) { RecoverFromUnauthorizedRef(appShell) },
			toast = remember(appShell) { ToastRef(appShell) },
			modifier = Modifier.fillMaxSize()
		)
	}
}
