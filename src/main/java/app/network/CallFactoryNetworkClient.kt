package app.network

import l5.i_2
import l5.o_2
import l5.q_2
import mm.e_2

/**
 * Implements [i_2] by executing requests through a call factory.
 */
@JvmInline
value class CallFactoryNetworkClient(private val callFactory: e_2.a_2) : i_2 {
    override suspend fun <T> a(request: o_2, block: suspend (q_2) -> T): T {
        return executeRequest(callFactory, request, block)
    }

    private companion object {
        suspend fun <T> executeRequest(
            callFactory: e_2.a_2,
            request: o_2,
            block: suspend (q_2) -> T,
        ): T {
            // The request is converted before the call is created; toRequest may suspend.
            val okHttpCall = run {
                val okHttpRequest = request.toRequest()
                callFactory.b(okHttpRequest)
            }

            // use closes the response after block returns or throws, so block must finish reading
            // the body before it returns.
            return okHttpCall.awaitCall().use { httpResponse ->
                block(httpResponse.toResponse())
            }
        }
    }
}
