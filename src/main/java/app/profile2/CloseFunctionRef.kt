package app.profile2

import app.comments.MessageCenterViewModel

/**
 * Callback that closes the message center view model when invoked.
 */
internal class CloseFunctionRef(private val viewModel: MessageCenterViewModel) : () -> Unit {
	override fun invoke() {
		viewModel.close()
	}
}
