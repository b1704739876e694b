/*
 * Maps each Market and Environment pair to its web host and builds absolute URLs on those hosts.
 * hosts holds the four pair hosts plus two bare domains, six names in all. DeepLinkParser checks
 * the host of absolute internal web links against these names.
 */
package app.deeplink

object HostRegistry {
    val hosts: Set<String> = buildSet {
        Market.values().forEach { market ->
            Environment.values().forEach { environment ->
                add(hostFor(market, environment))
            }
        }
        add("app-cn.example")
        add("app-intl.example")
    }

    fun hostFor(market: Market, environment: Environment): String = when (market) {
        Market.MAINLAND -> when (environment) {
            Environment.PRODUCTION -> "www.app-cn.example"
            Environment.PRE -> "pre-cn.staging.example"
        }
        Market.OVERSEAS -> when (environment) {
            Environment.PRODUCTION -> "www.app-intl.example"
            Environment.PRE -> "pre-intl.staging.example"
        }
    }

    fun buildUrl(market: Market, environment: Environment, pathOrUrl: String): String {
        val trimmed = pathOrUrl.trim()
        if (trimmed.startsWith("http://", ignoreCase = true) ||
            trimmed.startsWith("https://", ignoreCase = true)
        ) return trimmed

        val normalizedPath = if (trimmed.startsWith("/")) trimmed else "/$trimmed"
        return "https://${hostFor(market, environment)}$normalizedPath"
    }
}
