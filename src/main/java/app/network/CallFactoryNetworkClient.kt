/*
 * Adapts an OkHttp call factory to Coil's network client: each request is converted to an OkHttp
 * request and run asynchronously through awaitCall, and the converted response goes to the
 * caller's block. The response is closed by use once the block returns or throws, so the block
 * must finish reading the body inside it.
 */
package app.network

import coil3.network.NetworkClient
import coil3.network.NetworkRequest
import coil3.network.NetworkResponse
import okhttp3.Call

/**
 * Implements [NetworkClient] by executing requests through a call factory.
 */
@JvmInline
value class CallFactoryNetworkClient(private val callFactory: Call.Factory) : NetworkClient {
    override suspend fun <T> executeRequest(request: NetworkRequest, block: suspend (NetworkResponse) -> T): T {
        return executeRequest(callFactory, request, block)
    }

    private companion object {
        suspend fun <T> executeRequest(
            callFactory: Call.Factory,
            request: NetworkRequest,
            block: suspend (NetworkResponse) -> T,
        ): T {
            val okHttpCall = run {
                val okHttpRequest = request.toRequest()
                callFactory.newCall(okHttpRequest)
            }

            return okHttpCall.awaitCall().use { httpResponse ->
                block(httpResponse.toResponse())
            }
        }
    }
}
