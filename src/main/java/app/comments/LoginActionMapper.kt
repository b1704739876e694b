package app.comments

import app.download.ProfileTab

/**
 * What [PlaylistToggler] needs from its screen: the login gate, messages and the profile tab.
 */
interface LoginActionMapper {
    /** True when the user may act now; otherwise the host asks the user to sign in. */
    fun isActionAllowed(): Boolean

    /** The localized text of a string resource id. */
    fun resolveMessage(resId: Int): String

    fun showMessage(message: String)

    /** Switches the profile to the given tab. */
    fun updateTab(tab: ProfileTab)
}
