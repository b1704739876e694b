package app.network3

/** The security service: signs outgoing requests and judges responses (flow control). */
interface NetworkService {
    /** Decides what to do with a response of status [fcType] and [headers]; answers [callback]. */
    fun processResponse(
        fcType: Int,
        headers: List<Header>,
        callback: ResponseCallback,
    )

    /** Headers to add to [request]; signing headers only when [signingInput] is given. */
    fun prepareRequest(
        request: NetworkSecurityRequest,
        signingInput: NetworkSecuritySigningInput?,
    ): List<Header>
}
