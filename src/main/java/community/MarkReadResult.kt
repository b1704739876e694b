package community

import kotlinx.serialization.Serializable

/**
 * 标记已读结果。
 */
@Serializable
internal data class MarkReadResult(
    val readCount: Int = 0,
)
