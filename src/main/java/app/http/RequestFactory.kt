package app.http

import client.HttpClient
import client.HttpClientFactory

/**
 * 默认入口：`RequestFactory.create { ... }`。
 */
object RequestFactory : HttpClientFactory {
    /**
     * The block runs once, right away, on a fresh RequestBuilder, and the client keeps that
     * builder.
     */
    override fun create(block: RequestBuilder.() -> Unit): HttpClient {
        val b = RequestBuilder()
        b.block()
        return RequestHttpClient(b)
    }
}
