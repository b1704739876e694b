/*
 * Holds a decoded delete-song response; missing fields decode as unsuccessful with null details.
 */
package app.profile

import kotlinx.serialization.Serializable

@Serializable
internal data class DeleteSongEnvelope(
    val success: Boolean = false,
    val errorCode: String? = null,
    val errorMsg: String? = null,
    val data: DeleteSongData? = null,
)
