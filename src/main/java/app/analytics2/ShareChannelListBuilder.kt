/*
 * Lists clipboard first, then the trimmed non-blank social keys in order, then system.
 */
package app.analytics2

object ShareChannelListBuilder {
    fun buildShareChannels(socialChannelKeys: List<String>): List<String> {
        return listOf("clipboard") + socialChannelKeys.map { it.trim() }.filter { it.isNotEmpty() } + "system"
    }
}
