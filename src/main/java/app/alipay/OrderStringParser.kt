package app.alipay

import java.net.URI
import java.net.URLDecoder

fun parseOrderString(channelContent: String): String? {
    val raw = channelContent.trim()
    if (raw.isEmpty()) return null
    // The scheme check ignores case; for example, "  a=1&sign=x " is not a URI and comes back as
    // "a=1&sign=x".
    if (!raw.startsWith("alipays://", ignoreCase = true)) {
        return raw
    }
    return try {
        val uri = URI(raw)
        val query = uri.rawQuery
        if (query != null) {
            // The first segment whose name is exactly orderStr wins; a segment like "=x" is
            // skipped because its name would be empty.
            val orderStrParam =
                query.split('&').firstNotNullOfOrNull { segment ->
                    val equalsIndex = segment.indexOf('=')
                    if (equalsIndex > 0 && segment.substring(0, equalsIndex) == "orderStr") {
                        segment.substring(equalsIndex + 1)
                    } else {
                        null
                    }
                }
            if (orderStrParam != null && orderStrParam.isNotBlank()) {
                val decoded = URLDecoder.decode(orderStrParam, Charsets.UTF_8.name())
                return decoded.takeIf { it.isNotBlank() }
            }
        }
        null
    } catch (_: Throwable) {
        null
    }
}
