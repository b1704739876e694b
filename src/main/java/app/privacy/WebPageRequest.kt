/*
 * Holds a web page to open with display options; isValidUrl accepts only http(s) URLs with a
 * non-blank authority, false on parse errors.
 */
package app.privacy

import java.net.URI

data class WebPageRequest(
    val url: String,
    val title: String?,
    val isPullDownBounceEnabled: Boolean,
    val backgroundColor: Int,
    val showShareButton: Boolean,
) {
    companion object {
        fun isValidUrl(url: String) = runCatching {
            val uri = URI(url)
            uri.scheme?.lowercase() in setOf("https", "http") && uri.rawAuthority?.isNotBlank() == true
        }.getOrDefault(false)

    }
}
