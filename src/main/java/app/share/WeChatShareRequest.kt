/*
 * Holds a WeChat share request, with toString overridden so thumbnailData prints its byte contents
 * instead of an array identity, or null when absent.
 */
package app.share

import java.util.Arrays

internal data class WeChatShareRequest(
    val transaction: String,
    val destination: ShareScope,
    val title: String,
    val description: String,
    val media: ShareContent,
    val thumbnailData: ByteArray?,
) {
    override fun toString(): String =
        "WeChatSdkRequest(transaction=$transaction, destination=$destination, title=$title, " +
            "description=$description, media=$media, thumbnailData=${Arrays.toString(thumbnailData)})"
}
