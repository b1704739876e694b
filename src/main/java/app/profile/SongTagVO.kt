/*
 * A serializable tag record under a fixed serial name; all fields default to null, so missing keys
 * decode without error.
 */
package app.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.fenridor.music.profile.SongTagVO")
data class SongTagVO(
    val dim: String? = null,
    val conf: Double? = null,
    val `tag`: String? = null,
)
