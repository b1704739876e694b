package app.profile2

import app.download.SubscriptionHubViewModel

/**
 * Function object bound to receiver; invoking it calls showCredits.
 */
private class OpenCreditsRef(private val receiver: SubscriptionHubViewModel) : () -> Unit {
  override fun invoke() {
    openCredits()
  }

  fun openCredits() {
    receiver.showCredits()
  }
}
