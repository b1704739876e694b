package app.network3

import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.api.Send
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.Job
import kotlinx.serialization.json.Json

/** Builds the app's API client (Ktor on OkHttp) with its headers, auth, signing and inspector plugins. */
object HttpClientFactory {
    /** The JSON settings of every API body; unknown keys are ignored. */
    val json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * [baseUrl] is the base of every relative request path. Requests carry the tenant headers,
     * the [headerProvider]'s headers and the bearer token of [tokenRefresher]; a 401 on a request
     * sent with a token refreshes the session once and repeats the request. [engine] replaces the
     * OkHttp engine; [flowControl] gates the requests the security service asks to confirm.
     */
    @Suppress("LongParameterList")
    fun createClient(
        baseUrl: String,
        tokenRefresher: TokenRefresher,
        headerProvider: HeaderProvider,
        tenantId: String,
        tenantBrand: String,
        locale: String,
        isHttpLoggingEnabled: Boolean,
        engine: HttpClientEngine? = null,
        flowControl: RequestGate? = null,
    ): HttpClient = HttpClient(engine ?: createTrustingClient(disableSslCheck = false)) {
        // Error statuses throw ClientRequestException / ServerResponseException unless a request
        // turns this off to read the error envelope.
        expectSuccess = true
        install(ContentNegotiation) { json(json) }
        defaultRequest {
            url(baseUrl)
            header("X-Tenant-Id", tenantId)
            header("X-Tenant-Brand", tenantBrand)
            header(HttpHeaders.AcceptLanguage, locale)
            header("X-Platform", platformName)
        }
        if (isHttpLoggingEnabled) {
            install(Logging) {
                level = LogLevel.INFO
                sanitizeHeader { it.equals(HttpHeaders.Authorization, ignoreCase = true) || it.equals("X-Refresh-Token", ignoreCase = true) }
            }
        }
        install(createCustomHeaderPlugin(headerProvider))
        install(bearerTokenPlugin(tokenRefresher))
        install(createRefreshOnUnauthorizedPlugin(tokenRefresher))
        install(
            createNetworkSecurityPlugin(
                baseUrl = baseUrl,
                requestLogin = { token -> tokenRefresher.refreshSession(token) },
                scope = flowControl,
                onRetry = { tokenRefresher.getAccessToken() },
            ),
        )
        install(DeveloperToolsNetworkPlugin())
    }
}

/**
 * Answers a 401 on a request that carried a bearer token: the session is refreshed once and the
 * request repeated with the new token. When the refresh fails, that session is dropped and the 401
 * goes to the caller. Requests sent without a token (X-No-Auth) are never retried.
 */
private fun createRefreshOnUnauthorizedPlugin(tokenRefresher: TokenRefresher) =
    createClientPlugin("RefreshOnUnauthorizedPlugin") {
        on(Send) { request ->
            val call = proceed(request)
            val sentToken = request.headers[HttpHeaders.Authorization]?.removePrefix("Bearer ")
            val canResend = request.body is OutgoingContent.ByteArrayContent || request.body is OutgoingContent.NoContent
            if (call.response.status != HttpStatusCode.Unauthorized || sentToken.isNullOrBlank() || !canResend) {
                return@on call
            }
            if (!tokenRefresher.refreshSession(sentToken)) {
                tokenRefresher.clearSessionFor(sentToken)
                return@on call
            }
            val newToken = tokenRefresher.getAccessToken()
            if (newToken.isNullOrBlank() || newToken == sentToken) return@on call
            call.response.coroutineContext[Job]?.cancel()
            request.headers.remove(HttpHeaders.Authorization)
            request.headers.append(HttpHeaders.Authorization, "Bearer $newToken")
            proceed(request)
        }
    }
