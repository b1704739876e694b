/*
 * Holds one channel entry as parsed from config: its key, whether it is enabled, and whether it
 * asks for the SDK.
 */
package app.share2

data class ShareChannelConfig(
    val key: String,
    val enabled: Boolean,
    val usesSdk: Boolean,
)
