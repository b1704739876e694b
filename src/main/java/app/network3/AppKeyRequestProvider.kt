package app.network3

import http.UrlParser

/** Builds the signing input for a request, using the path and query when the body is empty. */
class AppKeyRequestProvider(
    private val appKey: String,
) : RequestProvider {
    override fun buildRequest(request: NetworkSecurityRequest): NetworkSecuritySigningInput? {
        val body = request.body ?: return null
        val parsedUrl = UrlParser.parse(request.url)
        val environment =
            when (parsedUrl.baseUrl) {
                UrlParser.parse(Environment.DEVELOPMENT.baseUrl).baseUrl -> 2
                UrlParser.parse(Environment.STAGING.baseUrl).baseUrl -> 1
                else -> 0
            }

        val data = if (body.isEmpty()) {
            buildString {
                append(parsedUrl.path)
                if (parsedUrl.query.isNotEmpty()) {
                    append('?').append(parsedUrl.query)
                }
            }
        }
        else {
            body
        }

        return NetworkSecuritySigningInput(
            appKey = appKey,
            data = data,
            environment = environment,
        )
    }
}
