package music.create

/**
 * The creation-home templates, with the raw response body and its request id when known.
 */
data class CreationHomeResult(
    val showCreationHome: Boolean,
    val templates: List<CreationHomeTemplate>,
    val rawBody: String? = null,
    val requestId: String? = null,
)
