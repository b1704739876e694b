/*
 * Holds one generation's id, song ids, status, created flag and submit mode.
 */
package music.create

data class GenerationHandle(
    val generationId: String,
    val songIds: List<String>,
    val status: String,
    val created: Boolean?,
    val submitMode: GenerationSubmitMode,
)
