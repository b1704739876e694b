package app.network

import l5.j_2
import l5.n_2
import l5.o_2
import l5.q_2
import mm.a0_2
import mm.c0_2
import mm.u_2

internal fun c0_2.toResponse(): q_2 {
    val code = g()
    val sentAt = V()
    val receivedAt = K()
    val okhttpHeaders = q()

    // Copy the response headers into the network header builder
    val headerBuilder = n_2.a_2()
    okhttpHeaders.forEach { pair ->
        headerBuilder.a(pair.first, pair.second)
    }

    // Null when either step of the safe-call chain yields null; the response then carries no body.
    val responseBody = a()?.b0()?.let { source ->
        j_2.a(source)
    }

    return q_2(
        code,
        sentAt,
        receivedAt,
        headerBuilder.b(),
        responseBody,
        this
    )
}

internal suspend fun o_2.toRequest(): a0_2 {
    val requestBuilder = a0_2.a_2()
    val networkUrl = d()
    requestBuilder.k(networkUrl)

    // Copy the network headers into the request header builder
    val headerBuilder = u_2.a_2()
    // A key with several values is added once per value.
    b().b().forEach { (key, value) ->
        value.forEach { headerValue ->
            headerBuilder.d(key, headerValue)
        }
    }
    requestBuilder.f(headerBuilder.e())

    // The second argument is always null here.
    requestBuilder.g(c(), null)

    return requestBuilder.b()
}
