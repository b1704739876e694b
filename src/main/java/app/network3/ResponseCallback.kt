package app.network3

/** Receives the security service's decision for a response. */
fun interface ResponseCallback {
    fun onResult(action: NetworkSecurityAction)
}
