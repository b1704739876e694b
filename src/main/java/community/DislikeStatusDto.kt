package community

import kotlinx.serialization.Serializable

/**
 * A missing "disliked" field deserializes as false, the same as not disliked.
 */
@Serializable
data class DislikeStatusDto(
    val disliked: Boolean = false,
)
