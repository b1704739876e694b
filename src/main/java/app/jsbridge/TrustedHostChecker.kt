/*
 * Accepts a URL only if its scheme is https and its normalized host equals a listed host or ends
 * with a dot plus one.
 */
package app.jsbridge

import java.net.URI
import java.util.Locale

class TrustedHostChecker(trustedHosts: Set<String>) {
    private val trustedHosts: Set<String> = trustedHosts
        .mapNotNull(::normalizeHost)
        .toSet()

    fun isTrustedUrl(url: String): Boolean {
        val uri = try {
            URI(url)
        } catch (_: Exception) {
            return false
        }
        if (!uri.scheme.equals("https", ignoreCase = true)) return false
        val host = normalizeHost(uri.host) ?: return false
        if (trustedHosts.isEmpty()) return false
        // With "example.com" listed, "api.example.com" matches but "badexample.com" does not,
        // since the dot is required.
        return trustedHosts.any { trusted ->
            host == trusted || host.endsWith(".$trusted")
        }
    }

    /**
     * Hosts that are null, blank or only dots give null, so they never match and are left out of
     * the set.
     */
    private fun normalizeHost(host: String?): String? =
        host
            ?.trim()
            ?.trimEnd('.')
            ?.lowercase(Locale.US)
            ?.takeIf(String::isNotEmpty)
}
