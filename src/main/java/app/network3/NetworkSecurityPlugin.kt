/*
 * A Ktor client plugin that signs requests and acts on responses, but only for URLs whose scheme,
 * host and port match the base URL. Before sending, it strips headers and cookies it injected on
 * an earlier pass, waits out any backoff recorded for the endpoint, asks the NetworkService to
 * prepare security headers, and merges them into the request. After sending, it passes each
 * matching response to processResponse and waits for a callback decision. That decision either
 * returns the response, records a backoff, throws a timeout or retries the request once. Both
 * hooks share the retryUntil map under mutex, the server-time sync and two request attributes.
 */
package app.network3

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.api.Send
import io.ktor.client.plugins.api.SendingRequest
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders
import io.ktor.http.Url
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.TextContent
import io.ktor.util.AttributeKey
import io.ktor.util.date.getTimeMillis
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * By default the service and signing provider come from NetworkHolder and login never succeeds;
 * sleepMillis bounds how long Send waits for a decision.
 */
@Suppress("LongParameterList")
internal fun createNetworkSecurityPlugin(
    baseUrl: String,
    serviceProvider: () -> NetworkService = { NetworkHolder.service },
    signingInputProvider: () -> RequestProvider? = { NetworkHolder.provider },
    requestLogin: suspend (token: String?) -> Boolean = { false },
    clock: () -> Long = ::getTimeMillis,
    sleepMillis: Long = 30_000L,
    scope: RequestGate? = null,
    onRetry: (suspend () -> String?)? = null,
) = createClientPlugin("NetworkSecurityPlugin") {
    val parsedBase = Url(baseUrl)
    // Synced from matching response headers in Send, then read when each request description is
    // built.
    val serverTime = ServerTimeSync(clock)
    // Maps "host:port/path" to an absolute clock deadline; both hooks touch it only while holding
    // mutex.
    val retryUntil = mutableMapOf<String, Long>()
    val mutex = Mutex()

    on(SendingRequest) { request, body ->
        // Drop the headers and cookies added by a previous attempt of this request.
        val originalHeaders = request.attributes.getOrNull(headersKey).orEmpty()
        originalHeaders.forEach { request.headers.remove(it) }

        val forwardedCookies = request.attributes.getOrNull(cookiesKey).orEmpty()
        // Removes the cookie pairs injected last time by name, so fresh ones can replace them.
        request.headers.filterHeaders(forwardedCookies)

        val parsedUrl = request.url.build()
        // Requests to other origins get no signing, only the removal below.
        if (!urlsMatch(parsedBase, parsedUrl)) {
            emptyHeaderValues.forEach { request.headers.remove(it) }
            return@on
        }

        // Wait until the backoff recorded for this endpoint has passed.
        val endpointKey = "${parsedUrl.host}:${parsedUrl.port}${parsedUrl.encodedPath}"
        // Re-checks after each delay because a response may extend the deadline meanwhile; e.g.
        // deadline 10_500 at clock 10_000 waits 500 ms, then the expired entry is removed and the
        // loop breaks.
        while (true) {
            val delayNeeded = mutex.withLock {
                val until = retryUntil[endpointKey] ?: 0L
                val remaining = until - clock()
                if (remaining <= 0) retryUntil.remove(endpointKey)
                remaining
            }
            if (delayNeeded <= 0) break
            delay(delayNeeded)
        }

        // Byte bodies count only when they are valid UTF-8; any other body type gives a null
        // payload.
        val payload = when (body) {
            is OutgoingContent.NoContent -> ""
            is TextContent -> body.text
            is OutgoingContent.ByteArrayContent -> runCatching {
                body.bytes().decodeToString(throwOnInvalidSequence = true)
            }.getOrNull()
            else -> null
        }

        val requestInput = NetworkSecurityRequest(
            request.method.value,
            parsedUrl.toString(),
            parsedUrl.encodedPath,
            payload,
            serverTime.currentServerTime(),
        )
        // The provider may be null, in which case prepareRequest gets null as its second input.
        val securityHeaders = withContext(kotlinx.coroutines.Dispatchers.Default) {
            serviceProvider().prepareRequest(
                requestInput,
                signingInputProvider()?.buildRequest(requestInput),
            )
        }

        val cookieHeaders = securityHeaders.filter { it.name.equals(HttpHeaders.Cookie, ignoreCase = true) }
        // Keeps only entries that contain '=' and have a non-blank name.
        val cookieValues = cookieHeaders
            .flatMap { it.value.split(*charArrayOf()) }
            .map { it.trim() }
            .filter { it.substringBefore('=').isNotBlank() && it.contains('=') }
        val injectedCookieNames = cookieValues.map { it.substringBefore('=') }.toSet()
        // Drops existing cookies with the same names so injected values replace them; e.g. "a=1;
        // b=2" plus injected "b=3" becomes "a=1; b=3".
        request.headers.filterHeaders(injectedCookieNames)
        if (cookieValues.isNotEmpty()) {
            val existingCookie = request.headers.getAll(HttpHeaders.Cookie).orEmpty()
            request.headers.remove(HttpHeaders.Cookie)
            request.headers.append(HttpHeaders.Cookie, (existingCookie + cookieValues).joinToString("; "))
        }

        val otherHeaders = securityHeaders
            .filterNot { it.name.equals(HttpHeaders.Cookie, ignoreCase = true) }
        // Each injected header replaces any value already present under that name.
        otherHeaders.forEach {
            request.headers.remove(it.name)
            request.headers.append(it.name, it.value)
        }
        request.attributes.put(headersKey, otherHeaders.map { it.name })
        request.attributes.put(cookiesKey, injectedCookieNames)
    }

    on(Send) { request ->
        var currentRequest = request
        // Caps retries at one per call.
        var tokenRefreshCount = 0
        while (true) {
            val response = proceed(currentRequest)
            // Responses from other origins skip time sync and processing.
            if (!urlsMatch(parsedBase, response.request.url)) return@on response

            serverTime.syncTime(response.response.headers)
            // Completed by the callback that processResponse receives.
            val delegate = CompletableDeferred<NetworkSecurityAction>()
            try {
                val headers = response.response.headers.entries().flatMap { (name, values) ->
                    values.map { value -> Header(name, value) }
                }
                serviceProvider().processResponse(
                    response.response.status.value,
                    headers,
                    { decision -> delegate.complete(decision) },
                )

                val decision = try {
                    withTimeout(sleepMillis) { delegate.await() }
                } catch (e: TimeoutCancellationException) {
                    null
                }

                // No decision within sleepMillis cancels the response job and raises a request
                // timeout.
                if (decision == null) {
                    response.response.coroutineContext[Job]?.cancel()
                    throw HttpRequestTimeoutException(currentRequest)
                }

                if (decision.mainAction == ResultAction.PassThrough) {
                    delegate.cancel()
                    return@on response
                }

                // Remember how long this endpoint must not be called again.
                if (decision.sleepMillis > 0L && decision.mainAction == ResultAction.Fail) {
                    // Builds the same key format that SendingRequest waits on.
                    val endpoint = response.request.url
                    val endpointKey = "${endpoint.host}:${endpoint.port}${endpoint.encodedPath}"
                    mutex.withLock {
                        val now = clock()
                        // Saturating add, so a huge sleepMillis clamps to Long.MAX_VALUE instead
                        // of overflowing negative.
                        val until = if (now <= Long.MAX_VALUE - decision.sleepMillis) {
                            now + decision.sleepMillis
                        } else {
                            Long.MAX_VALUE
                        }
                        // Keeps the later deadline, so a shorter backoff never cuts a longer one.
                        retryUntil[endpointKey] = maxOf(
                            retryUntil[endpointKey] ?: 0L,
                            until,
                        )
                    }
                }
                if (decision.mainAction == ResultAction.Timeout) {
                    response.response.coroutineContext[Job]?.cancel()
                    throw HttpRequestTimeoutException(currentRequest)
                }

                // With a scope, a login-requiring retry that has already been retried once returns
                // the response as it is.
                if (
                    scope != null &&
                    decision.requiresLogin &&
                    decision.mainAction == ResultAction.Retry &&
                    tokenRefreshCount >= 1
                ) {
                    delegate.cancel()
                    return@on response
                }

                // True when no login is needed; otherwise requestLogin gets the bearer token
                // without its prefix, and if a scope exists its matchesMockRule result on the path
                // decides instead of the login result.
                val isMocked = !decision.requiresLogin || run {
                    val loggedIn = requestLogin(
                        currentRequest.headers[HttpHeaders.Authorization]
                            ?.removePrefix("Bearer "),
                    )
                    if (scope != null) scope.matchesMockRule(response.request.url.encodedPath) else loggedIn
                }
                // Only byte-array and empty bodies count as retryable here.
                val canRetryRequestBody = when (currentRequest.body) {
                    is OutgoingContent.ByteArrayContent, is OutgoingContent.NoContent -> true
                    else -> false
                }
                val shouldRetry = decision.mainAction == ResultAction.Retry &&
                    isMocked &&
                    !decision.requiresWua &&
                    canRetryRequestBody

                if (shouldRetry && tokenRefreshCount < 1) {
                    if (decision.requiresLogin && onRetry != null) {
                        // A null or blank token stops the retry and returns the current response.
                        val token = onRetry()
                        if (token.isNullOrBlank()) {
                            delegate.cancel()
                            return@on response
                        }
                        currentRequest.headers.remove(HttpHeaders.Authorization)
                        currentRequest.headers.append(HttpHeaders.Authorization, "Bearer $token")
                    }
                    tokenRefreshCount += 1
                    delegate.cancel()
                    // Cancels the discarded response before the loop sends the request again.
                    response.response.coroutineContext[Job]?.cancel()
                } else {
                    delegate.cancel()
                    return@on response
                }
            } catch (e: Throwable) {
                // Any failure, including the timeouts above, cancels the pending decision before
                // propagating.
                delegate.cancel()
                throw e
            }
        }
        // Every iteration either returns or retries; the loop never ends normally.
        @Suppress("UNREACHABLE_CODE")
        error("unreachable")
    }
}

/**
 * The path is ignored, so every endpoint on the base origin matches.
 */
private fun urlsMatch(base: Url, other: Url): Boolean =
    other.protocol == base.protocol &&
        other.host == base.host &&
        other.port == base.port

/**
 * Rewrites all Cookie headers as one header without the blacklisted names, and removes it when
 * nothing remains; an empty blacklist leaves the headers untouched.
 */
private fun HeadersBuilder.filterHeaders(blacklist: Set<String>) {
    if (blacklist.isEmpty()) return

    val cookieHeader = getAll(HttpHeaders.Cookie).orEmpty()
        .flatMap { it.split(*charArrayOf()) }
        .map { it.trim() }
        .filter {
            it.isNotEmpty() &&
                it.substringBefore('=') !in blacklist
        }

    remove(HttpHeaders.Cookie)
    if (cookieHeader.isNotEmpty()) {
        append(HttpHeaders.Cookie, cookieHeader.joinToString("; "))
    }
}

/**
 * Carries the injected header names and cookie names from one pass to the next.
 */
private val headersKey = AttributeKey<List<String>>("NetworkSecurityHeaders")
private val cookiesKey = AttributeKey<Set<String>>("NetworkSecurityCookies")

// Headers removed from requests that do not target the base URL.
private val emptyHeaderValues = listOf(
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
)
