package music.create

/**
 * Template elements are read as Any?, so callers must cast them.
 */
data class CreationHomeResult(
    val showCreationHome: Boolean,
    val templates: List<*>,
    val rawBody: String? = null,
    val requestId: String? = null,
)
