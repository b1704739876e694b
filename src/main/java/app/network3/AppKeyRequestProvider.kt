/*
 * Turns a request into signing input: the app key, an environment code chosen by the URL's scheme
 * and host, and the body, or the path and query when the body is empty.
 */
package app.network3

import io.ktor.http.Url
import io.ktor.http.protocolWithAuthority

/** Builds the signing input for a request, using the path and query when the body is empty. */
class AppKeyRequestProvider(
    private val appKey: String,
) : RequestProvider {
    override fun buildRequest(request: NetworkSecurityRequest): NetworkSecuritySigningInput? {
        val body = request.body ?: return null
        val parsedUrl = Url(request.url)
        val environment =
            when (parsedUrl.protocolWithAuthority) {
                // Development maps to 2 and staging to 1; any other host, production included,
                // maps to 0.
                Url(Environment.DEVELOPMENT.baseUrl).protocolWithAuthority -> 2
                Url(Environment.STAGING.baseUrl).protocolWithAuthority -> 1
                else -> 0
            }

        val data = if (body.isEmpty()) {
            buildString {
                append(parsedUrl.encodedPath)
                if (parsedUrl.encodedQuery.isNotEmpty()) {
                    append('?').append(parsedUrl.encodedQuery)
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
