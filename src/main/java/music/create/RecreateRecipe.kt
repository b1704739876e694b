/*
 * Holds prompt, lyrics, mode flags and references as one value; templateBizId is optional.
 */
package music.create

data class RecreateRecipe(
    val prompt: String,
    val lyrics: String,
    val instrumental: Boolean,
    val customMode: Boolean,
    val references: List<RecreateReference>,
    val templateBizId: String? = null,
)
