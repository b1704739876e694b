package app.network3

/** Builds the signing input for a request, or null when the request is not signed. */
fun interface RequestProvider {
    fun buildRequest(request: NetworkSecurityRequest): NetworkSecuritySigningInput?
}
