/*
 * Serializable pair holding a report reason's label and its code.
 */
package community

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.fenridor.music.community.ReportReasonWire")
internal data class ReportReasonWire(
    val label: String,
    val code: String,
)
