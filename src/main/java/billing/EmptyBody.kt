/*
 * Serializable object with no fields, which encodes as an empty JSON object.
 */
package billing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.fenridor.music.billing.data.EmptyBody")
internal object EmptyBody
