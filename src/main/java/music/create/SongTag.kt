/*
 * Serializable tag record whose fields all default to null, so absent keys still decode.
 */
package music.create

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Renaming this class leaves the encoded type name unchanged.
 */
@Serializable
@SerialName("com.fenridor.music.create.SongTagVO")
data class SongTag(
    val dim: String? = null,
    val conf: Double? = null,
    val tag: String? = null,
) {
    // Text form keeps the VO type name.
    override fun toString(): String {
        return "SongTagVO(dim=$dim, conf=$conf, tag=$tag)"
    }
}
