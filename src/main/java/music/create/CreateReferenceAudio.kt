/*
 * Serializable audio reference in which mediaId and songId are optional and default to null.
 */
package music.create

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.fenridor.music.create.CreateReferenceAudio")
public data class CreateReferenceAudio(val ref: String, val mediaId: String? = null, val songId: String? = null)
