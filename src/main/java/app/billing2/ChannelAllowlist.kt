/*
 * Accepts a raw channel source only if its normalized form passes isChannelAllowed and is in the
 * allowed set; DEFAULT uses supportedChannels().
 */
package app.billing2

class ChannelAllowlist(
    private val allowedChannels: Set<String>
) {
    fun isAllowed(channelSource: String?): Boolean {
        val normalized = ChannelCodes.normalize(channelSource)
        if (!isChannelAllowed(normalized)) {
            return false
        }
        return normalized in allowedChannels
    }

    companion object {
        val DEFAULT: ChannelAllowlist = ChannelAllowlist(
            supportedChannels()
        )
    }
}
