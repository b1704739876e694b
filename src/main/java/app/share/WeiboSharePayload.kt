/*
 * Carries one Weibo share: request id, text and an optional image URL.
 */
package app.share

data class WeiboSharePayload(
    val requestId: String,
    val text: String,
    val imageUrl: String?,
)
