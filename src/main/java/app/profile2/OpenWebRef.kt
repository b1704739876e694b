/*
 * Forwards a call with a required and a nullable string to the settings presenter's setWebPage.
 */
package app.profile2

import app.download.SettingsPresenter

private class OpenWebRef(private val receiver: SettingsPresenter) : (String, String?) -> Unit {
  override fun invoke(p0: String, p1: String?) {
    openWeb(p0, p1)
  }

  fun openWeb(p0: String, p1: String?) {
    receiver.setWebPage(p0, p1)
  }
}
