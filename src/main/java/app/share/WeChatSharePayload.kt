/*
 * Immutable bundle of the fields used to send one WeChat share.
 */
package app.share

internal data class WeChatSharePayload(
    val requestId: String,
    val destination: ShareScope,
    val title: String,
    val description: String,
    val media: ShareContent,
    val thumbnailUrl: String?
)
