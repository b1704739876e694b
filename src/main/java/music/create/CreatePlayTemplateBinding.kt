package music.create

/**
 * Carries no checks; both fields accept any string as given.
 */
data class CreatePlayTemplateBinding(
    val bizId: String,
    val type: String,
)

/** A template reference (biz id and type) as song content hands it to the composer. */
typealias ContentRef = CreatePlayTemplateBinding
