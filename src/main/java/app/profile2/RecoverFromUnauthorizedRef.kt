package app.profile2

/**
 * Callback that asks the app shell to recover from unauthorized state.
 */
internal class RecoverFromUnauthorizedRef(private val appShell: AppShell) : () -> Unit {
	override fun invoke() {
		appShell.recoverFromUnauthorized()
	}
}
