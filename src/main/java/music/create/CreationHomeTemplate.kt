/*
 * Holds one creation template's card key, title, prompt, music mode and optional cover.
 */
package music.create

data class CreationHomeTemplate(
    val cardKey: String,
    val templateId: String?,
    val title: String,
    val prompt: String,
    val musicMode: String,
    val coverImageId: String?,
    val coverUrl: String?,
) {
    /**
     * Case-insensitive, so "instruction" also counts as instrumental.
     */
    val isInstrumental: Boolean
        get() = musicMode.equals("INSTRUMENTAL", ignoreCase = true) ||
            musicMode.equals("INSTRUCTION", ignoreCase = true)
}
