/*
 * Value holder grouping prompt, lyrics, mode flags, an optional template binding and references.
 */
package music.create

data class RecreateComposerPrefill(
    val prompt: String,
    val lyrics: String,
    val instrumental: Boolean,
    val customMode: Boolean,
    val playTemplate: CreatePlayTemplateBinding?,
    val references: List<RecreateReference>,
)
