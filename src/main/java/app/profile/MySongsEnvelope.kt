/*
 * Serializable response wrapper where every field has a default, so JSON missing keys decodes to
 * success false and null error and data.
 */
package app.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.fenridor.music.profile.MySongsEnvelope")
internal data class MySongsEnvelope(
    val success: Boolean = false,
    val errorCode: String? = null,
    val errorMsg: String? = null,
    val data: ListMySongsData? = null,
)
