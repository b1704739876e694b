/*
 * Holds one serializable collected flag, which is false when the field is absent.
 */
package community

import kotlinx.serialization.Serializable

@Serializable
data class CollectionStatusDto(
    val collected: Boolean = false,
)
