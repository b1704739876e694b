/*
 * Wraps a view model's dispose call as a no-argument function value.
 */
package app.profile2

import app.comments.MessageCenterViewModel

private class ClearLocalDataRef(private val receiver: MessageCenterViewModel) : () -> Unit {
  override fun invoke() {
    clearLocalData()
  }

  fun clearLocalData() {
    receiver.dispose()
  }
}
