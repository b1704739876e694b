/*
 * Decides whether a source id matches the active one while playing and not loading.
 */
package app.playback

fun isActiveSource(
    sourceId: String?,
    active: String?,
    isPlaying: Boolean,
    isLoading: Boolean,
): Boolean = !sourceId.isNullOrBlank() && sourceId == active && isPlaying && !isLoading
