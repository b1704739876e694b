package music.create

import kotlinx.serialization.Serializable

/**
 * The generations a batch-get returned; a payload without items decodes as an empty list.
 */
@Serializable
internal data class BatchGetData(
    val items: List<GenerationDetailVO> = emptyList(),
)
