/*
 * Holds the fixed origin and API allow-lists for the privacy-center page and checks URLs against
 * them.
 */
package app.privacy

import java.net.URI

object PrivacyApiConfig {
    private val ALLOWED_ORIGINS = setOf("https://market.wapa.taobao.com", "https://market.m.taobao.com")
    private val ALLOWED_APIS = setOf(
        "mtop.dsm.compliance.external.privacy.collect.groups",
        "mtop.dsm.compliance.external.privacy.collect.counts",
        "mtop.dsm.compliance.external.privacy.collect.device.info.detail",
    )
    val allowedOrigins: Set<String>
        get() = ALLOWED_ORIGINS

    val allowedApis: Set<String>
        get() = ALLOWED_APIS

    /**
     * Accepts one API outside allowedApis, which PrivacyMtopBridge then sends without session
     * headers.
     */
    fun isAllowedApi(api: String) =
        api == "mtop.dsm.compliance.external.privacy.application.get" || api in ALLOWED_APIS

    fun isWapaHost(url: String): Boolean = URI(url).host == "market.wapa.taobao.com"

    /**
     * Needs https, no user info, port -1 or 443, a listed host and the exact raw path; parse
     * errors give false, and a query string still passes.
     */
    fun isPrivacyPageUrl(url: String?): Boolean {
        if (url == null) return false
        return runCatching {
            val uri = URI(url)
            uri.scheme == "https" && uri.rawUserInfo == null && uri.port in setOf(-1, 443) &&
                uri.host in setOf("market.wapa.taobao.com", "market.m.taobao.com") &&
                uri.rawPath == "/app/msd/m-privacy-center/index.html"
        }.getOrDefault(false)
    }
}
