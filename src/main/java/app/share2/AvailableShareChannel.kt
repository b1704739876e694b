/*
 * Holds one share channel's key, label and icon resources, SDK use and optional target.
 */
package app.share2

data class AvailableShareChannel(
    val key: String,
    val labelRes: Int,
    val iconRes: Int,
    val usesSdk: Boolean,
    val target: ChannelTarget?
)
