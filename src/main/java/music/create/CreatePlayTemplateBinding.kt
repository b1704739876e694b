package music.create

/**
 * Carries no checks; both fields accept any string as given.
 */
data class CreatePlayTemplateBinding(
    val bizId: String,
    val type: String,
)
