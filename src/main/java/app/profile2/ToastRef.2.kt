package app.profile2

/**
 * Forwards each message unchanged to the shell's toast and holds no other state.
 */
internal class ToastRef(private val appShell: AppShell) : (String) -> Unit {
	override fun invoke(message: String) {
		appShell.toast(message)
	}
}
