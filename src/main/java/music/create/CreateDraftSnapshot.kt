/*
 * Bundles a draft's prompt, lyrics, vocal mode and optional play template binding.
 */
package music.create

data class CreateDraftSnapshot(
    val prompt: String,
    val lyrics: String,
    val vocalMode: DraftMode,
    val playTemplate: CreatePlayTemplateBinding? = null,
)
