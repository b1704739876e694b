package app.privacy

import java.net.URI

/** Host part of a URL for logs, so full URLs with their queries never reach the log. */
object UrlHost {
    /** The URL's host, or null when the URL has none or cannot be parsed. */
    fun hostOf(url: String?): String? =
        url?.let { runCatching { URI(it).host }.getOrNull() }
}
