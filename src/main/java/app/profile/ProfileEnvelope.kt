/*
 * Generic serializable response wrapper with a success flag, optional code and message, and a
 * nullable payload of type T.
 */
package app.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.fenridor.music.profile.ProfileEnvelope")
data class ProfileEnvelope<T>(
    val success: Boolean = false,
    val code: String? = null,
    val message: String? = null,
    val data: T? = null,
)
