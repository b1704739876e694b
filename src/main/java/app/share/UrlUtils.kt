package app.share

import java.net.URI

internal object UrlUtils {
    fun validateUrl(url: String?): String? = url.checkHttpUrl()

    // Returns the URL only if it is a well-formed http(s) URL with a host and no whitespace or control characters.
    private fun String?.checkHttpUrl(): String? {
        // Null and empty input both yield null.
        val normalized = this?.takeIf { it.isNotEmpty() }
            ?: return null
        // URLs longer than 10,240 chars are rejected before parsing.
        if (normalized.length > 10_240) {
            return null
        }
        if (normalized.any { it.isWhitespace() || it.isISOControl() }) {
            return null
        }
        // A URISyntaxException yields null instead of propagating.
        val uri = runCatching { URI(normalized) }.getOrNull() ?: return null
        val schemeValid = uri.scheme?.lowercase() in HTTP_SCHEMES
        val hasHost = !uri.host.isNullOrBlank()
        return if (schemeValid && hasHost) normalized else null
    }

    private val HTTP_SCHEMES: Set<String> = setOf("http", "https")
}
