/*
 * Decodes a generation summary, defaulting every missing field, and converts it to MyGeneration.
 */
package music.create

import kotlinx.serialization.Serializable

/** Summary of one of the user's generations, mapped to [MyGeneration] by [toSummary]. */
@Serializable
internal data class GenSummaryVO(
    val generationId: String = "",
    val prompt: String? = null,
    val status: String? = null,
    val batchSize: Int = 0,
    val gmtCreated: Long = 0,
    val songs: List<GenSongVO> = emptyList(),
) {
    fun toSummary(): MyGeneration = MyGeneration(
        generationId = generationId,
        prompt = prompt.orEmpty(),
        status = status.orEmpty(),
        batchSize = batchSize,
        createdAtMs = gmtCreated,
        songs = songs.map { it.toDomain() },
    )
}
