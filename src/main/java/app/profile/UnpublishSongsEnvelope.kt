/*
 * Serializable response wrapper whose fields default to false or null when keys are absent.
 */
package app.profile

import kotlinx.serialization.Serializable

@Serializable
data class UnpublishSongsEnvelope(
    val success: Boolean = false,
    val errorCode: String? = null,
    val errorMsg: String? = null,
    val data: UnpublishSongsData? = null,
)
