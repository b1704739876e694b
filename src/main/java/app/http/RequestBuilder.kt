package app.http

import client.ProxySettings
import mm.g0_2
import mm.y_2

/**
 * HTTP 客户端的配置：可叠加的 client 配置块及其他选项。
 */
class RequestBuilder : ProxySettings() {
    var configBlock: y_2.a_2.() -> Unit = {
        j(false)
        k(false)
        T(true)
    }
        private set

    var maxRetries: Int = 10
        private set

    var clientBuilder: y_2? = null
        private set

    var requestBuilder: g0_2.a_2? = null
        private set

    /**
     * Blocks chain in order, earlier ones first, so a later block overrides earlier settings,
     * including the default j, k and T calls.
     */
    fun addConfig(block: y_2.a_2.() -> Unit) {
        val pre = configBlock
        configBlock = {
            pre(this)
            block(this)
        }
    }
}
