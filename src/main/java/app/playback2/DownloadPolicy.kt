/*
 * Decides download permission from preference and network, and lists neighbour indices around a
 * position.
 */
package app.playback2

object DownloadPolicy {

    fun resolveDownloadPolicy(
        preference: DownloadPreference,
        network: MeteredPolicy,
        allowLimited: Boolean
    ): DownloadLimit {
        // Checks run in order, so Offline denies even the Always preference.
        if (network == MeteredPolicy.Offline) return DownloadLimit.Denied
        if (preference == DownloadPreference.WifiOnly && network == MeteredPolicy.Metered) {
            return DownloadLimit.Denied
        }
        if (preference == DownloadPreference.Always) return DownloadLimit.Allowed
        if (network == MeteredPolicy.Unmetered) return DownloadLimit.Allowed
        // Reached only when no rule above matched; the cap is 524288 bytes per second.
        return if (allowLimited) {
            DownloadLimit.Limited(bytesPerSecond = 512L * 1024)
        } else {
            DownloadLimit.Denied
        }
    }

    fun windowAround(
        index: Int,
        count: Int,
        after: Int,
        before: Int
    ): List<Int> {
        if (count <= 0 || index !in 0 until count) return emptyList()
        // Example: index 0, count 5, before 2, after 2 gives [1, 2]; the index itself and
        // out-of-range positions are dropped.
        return (index - before..index + after)
            .filter { it in 0 until count && it != index }
    }
}
