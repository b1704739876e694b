package app.http

import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.HttpClientEngineFactory
import io.ktor.client.engine.okhttp.OkHttpConfig
import io.ktor.client.engine.okhttp.OkHttpEngine

/**
 * 默认入口：`RequestFactory.create { ... }`。
 */
object RequestFactory : HttpClientEngineFactory<OkHttpConfig> {
    /**
     * The block runs once, right away, on a fresh OkHttpConfig, and the client keeps that
     * builder.
     */
    override fun create(block: OkHttpConfig.() -> Unit): HttpClientEngine {
        val b = OkHttpConfig()
        b.block()
        return OkHttpEngine(b)
    }
}
