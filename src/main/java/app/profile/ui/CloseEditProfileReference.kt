package app.profile.ui

import app.download.SettingsPresenter

/**
 * This lets the presenter's closeEditProfile call be passed wherever a () -> Unit is expected.
 */
private class CloseEditProfileReference(
    private val receiver: SettingsPresenter
) : () -> Unit {
    override fun invoke() {
        receiver.closeEditProfile()
    }
}
