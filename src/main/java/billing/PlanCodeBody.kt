/*
 * Wraps a single plan code as a serializable object with one planCode field.
 */
package billing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.fenridor.music.billing.data.PlanCodeBody")
internal data class PlanCodeBody(
    val planCode: String
)
