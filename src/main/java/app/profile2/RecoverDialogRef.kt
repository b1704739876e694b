/*
 * Wraps the shell as a no-argument callback that calls its recoverFromUnauthorized.
 */
package app.profile2

internal class RecoverDialogRef(private val appShell: AppShell) : () -> Unit {
    override fun invoke() {
        appShell.recoverFromUnauthorized()
    }
}
