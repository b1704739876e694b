package app.download

/**
 * Data class, so instances compare by songs and startIndex.
 */
internal data class CreationResultImmediatePlaybackPlan(val songs: List<Any>, val startIndex: Int)
