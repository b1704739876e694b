package app.network

import coil3.network.NetworkHeaders
import coil3.network.NetworkRequest
import coil3.network.NetworkResponse
import coil3.network.NetworkResponseBody
import okhttp3.Headers
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.Buffer

internal fun Response.toResponse(): NetworkResponse {
    val code = this.code
    val sentAt = sentRequestAtMillis
    val receivedAt = receivedResponseAtMillis
    val okhttpHeaders = headers

    // Copy the response headers into the network header builder
    val headerBuilder = NetworkHeaders.Builder()
    okhttpHeaders.forEach { pair ->
        headerBuilder.add(pair.first, pair.second)
    }

    // Null when either step of the safe-call chain yields null; the response then carries no body.
    val responseBody = body?.source()?.let { source ->
        NetworkResponseBody(source)
    }

    return NetworkResponse(
        code,
        sentAt,
        receivedAt,
        headerBuilder.build(),
        responseBody,
        this
    )
}

internal suspend fun NetworkRequest.toRequest(): Request {
    val requestBuilder = Request.Builder()
    val networkUrl = url
    requestBuilder.url(networkUrl)

    // Copy the network headers into the request header builder
    val headerBuilder = Headers.Builder()
    // A key with several values is added once per value.
    headers.asMap().forEach { (key, value) ->
        value.forEach { headerValue ->
            headerBuilder.add(key, headerValue)
        }
    }
    requestBuilder.headers(headerBuilder.build())

    // The body, when there is one, is read into memory and sent with the request.
    val requestBody = body?.let { networkBody -> Buffer().also { networkBody.writeTo(it) }.readByteString().toRequestBody() }
    requestBuilder.method(method, requestBody)

    return requestBuilder.build()
}
