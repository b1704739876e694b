package music.create

/** One entry of a model version's stages object: the stage [key] and its [value]. */
data class StageEntry(
    val key: String,
    val value: String,
)
