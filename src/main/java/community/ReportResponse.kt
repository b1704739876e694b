/*
 * Decodes a report reply, where missing flags default to false, and maps it to the public result.
 */
package community

import kotlinx.serialization.Serializable

@Serializable
internal data class ReportResponse(
    val accepted: Boolean = false,
    val firstReport: Boolean = false
) {
    /**
     * The arguments are positional, so their order must match CommunityReportResult's constructor.
     */
    fun toResult(): CommunityReportResult = CommunityReportResult(
        accepted,
        firstReport
    )
}
