/*
 * Wraps one channel string in an ordered map under the key channel.
 */
package app.orange

object ChannelParams {
    fun buildChannelMap(channel: String): Map<String, String> = linkedMapOf(
        "channel" to channel,
    )
}
