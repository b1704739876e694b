/*
 * Defines two Ktor client plugins that edit each request before it is sent. One adds a bearer
 * token unless the request opts out, and the other copies headers from a provider.
 */
package app.network3

import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.request.header
import io.ktor.util.AttributeKey

private val logger = AttributeKey<Boolean>("HappyShrimpSkipAuthRefresh")

fun bearerTokenPlugin(accessTokenProvider: AccessTokenProvider): ClientPlugin<Unit> =
    createBearerTokenPlugin(accessTokenProvider)

private fun createBearerTokenPlugin(accessTokenProvider: AccessTokenProvider) = createClientPlugin("BearerTokenPlugin") {
    onRequest { request, _ ->
        val headers = request.headers
        // A missing header gives null, which compares unequal, so auth applies by default. The
        // marker is always stripped, so it never reaches the server.
        val skipAuth = headers.get("X-No-Auth").equals("true", ignoreCase = true)
        headers.remove("X-No-Auth")

        // Requests marked with X-No-Auth go out without a token and are flagged in their attributes
        if (skipAuth) {
            request.attributes.put(logger, true)
            return@onRequest
        }

        val token = accessTokenProvider.getAccessToken()
        // A null or blank token sends the request without an Authorization header instead of
        // failing.
        if (!token.isNullOrBlank()) {
            request.header("Authorization", "Bearer $token")
        }
    }
}

fun createCustomHeaderPlugin(provider: HeaderProvider): ClientPlugin<Unit> = createClientPlugin("CustomHeaderPlugin") {
    onRequest { request, _ ->
        provider.headers().forEach { (name, value) ->
            if (name.isNotBlank() && value.isNotBlank()) {
                request.header(name, value)
            }
        }
    }
}
