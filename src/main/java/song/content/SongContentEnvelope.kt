/*
 * Response wrapper whose fields all default when absent, so success reads false unless sent.
 */
package song.content

import kotlinx.serialization.Serializable

@Serializable
data class SongContentEnvelope(
    val success: Boolean = false,
    val errorCode: String? = null,
    val errorMsg: String? = null,
    val data: SongContentData? = null,
)
