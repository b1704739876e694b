/*
 * Serializable response wrapper; every field defaults, so missing keys still decode.
 */
package community

import kotlinx.serialization.Serializable

@Serializable
data class LikeEnvelope(
    val success: Boolean = false,
    val code: String? = null,
    val message: String? = null,
    val data: LikeStatusDto? = null,
)
