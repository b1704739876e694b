/*
 * Share identifiers for decoding; absent keys decode as empty strings.
 */
package community

import kotlinx.serialization.Serializable

@Serializable
internal data class ShareParamsDto(
    val songBizId: String = "",
    val shareId: String = "",
)
