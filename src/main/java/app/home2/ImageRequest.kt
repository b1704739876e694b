package app.home2

/**
 * A cover request in flight; cancelling it runs [onCancel], which releases the underlying load.
 */
class ImageRequest(
    private val onCancel: () -> Unit
) {
    fun cancel() = onCancel()
}
