/*
 * Serializable generation record; every field has a default, so absent keys still decode. toModel
 * maps it into GenerationDetailDomain.
 */
package music.create

import kotlinx.serialization.Serializable

@Serializable
internal data class GenerationDetailVO(
    val generationId: String = "",
    val prompt: String? = null,
    val status: String? = null,
    val batchSize: Int = 0,
    val gmtCreated: Long = 0,
    val songs: List<SongDetailVO> = emptyList(),
) {
    fun toModel(): GenerationDetailDomain {
        return GenerationDetailDomain(
            generationId = generationId,
            prompt = prompt ?: "",
            status = status ?: "",
            batchSize = batchSize,
            createdAtMs = gmtCreated,
            songs = songs.map { it.toDomain() },
        )
    }
}
