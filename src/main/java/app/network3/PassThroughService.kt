/*
 * Default NetworkHolder service: it answers every response at once with a PassThrough action and
 * adds no request headers, ignoring the signing input.
 */
package app.network3

/** Lets every request through without security handling. */
object PassThroughService : NetworkService {
    override fun processResponse(
        fcType: Int,
        headers: List<Header>,
        callback: ResponseCallback,
    ) {
        callback.onResult(NetworkSecurityAction(ResultAction.PassThrough))
    }

    override fun prepareRequest(
        request: NetworkSecurityRequest,
        signingInput: NetworkSecuritySigningInput?,
    ): List<Header> = emptyList()
}
