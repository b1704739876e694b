package app.profile2

import app.download.SubscriptionHubViewModel

/**
 * Invoking this calls showCreditsRefreshing, while openCredits calls showCredits on the same view
 * model.
 */
internal class OpenCreditsRef(private val viewModel: SubscriptionHubViewModel) : () -> Unit {
	override fun invoke() {
		viewModel.showCreditsRefreshing()
	}

	fun openCredits() {
		viewModel.showCredits()
	}
}
