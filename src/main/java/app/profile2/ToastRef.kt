/*
 * Wraps the shell as a string callback; invoke and toast go through the shell's toast, while
 * showToast calls the shell's showToast instead.
 */
package app.profile2

internal class ToastRef(private val appShell: AppShell) : (String) -> Unit {
    override fun invoke(message: String) {
        toast(message = message)
    }

    fun toast(message: String) {
        appShell.toast(message = message)
    }

    fun showToast(p0: String) {
        appShell.showToast(p0)
    }
}
