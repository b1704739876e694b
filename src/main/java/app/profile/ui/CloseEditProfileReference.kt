package app.profile.ui

import app.download.SettingsPresenter

/**
 * This lets the presenter's hidePrefetch call, which closes the profile editor, be passed wherever a
 * () -> Unit is expected.
 */
private class CloseEditProfileReference(
    private val receiver: SettingsPresenter
) : () -> Unit {
    override fun invoke() {
        receiver.hidePrefetch()
    }
}
