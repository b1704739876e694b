package app.profile2

import app.comments.LoginActionMapper
import app.download.ProfileTab

/** The Mine page's playlist toggles ask the shell for sign-in, texts, toasts and the tab switch. */
internal class ShellLoginActionMapper(private val app: AppShell) : LoginActionMapper {
    override fun isActionAllowed(): Boolean = app.requireAuthenticated()

    override fun resolveMessage(resId: Int): String = app.getStringResource(resId)

    override fun showMessage(message: String) {
        app.toast(message)
    }

    override fun updateTab(tab: ProfileTab) {
        app.profileEditor.scrollToTab(tab)
    }
}
