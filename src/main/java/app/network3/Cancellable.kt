package app.network3

/** Handle that cancels a pending operation. */
fun interface Cancellable {
    fun cancel()
}
