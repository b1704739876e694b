package app.http

import client.ProxySettings
import okhttp3.OkHttpClient
import okhttp3.WebSocket

/**
 * HTTP 客户端的配置：可叠加的 client 配置块及其他选项。
 */
class RequestBuilder : ProxySettings() {
    var configBlock: OkHttpClient.Builder.() -> Unit = {
        followRedirects(false)
        followSslRedirects(false)
        retryOnConnectionFailure(true)
    }
        private set

    var maxRetries: Int = 10
        private set

    var clientBuilder: OkHttpClient? = null
        private set

    var requestBuilder: WebSocket.Factory? = null
        private set

    /**
     * Blocks chain in order, earlier ones first, so a later block overrides earlier settings,
     * including the default followRedirects, followSslRedirects and retryOnConnectionFailure calls.
     */
    fun addConfig(block: OkHttpClient.Builder.() -> Unit) {
        val pre = configBlock
        configBlock = {
            pre(this)
            block(this)
        }
    }
}
