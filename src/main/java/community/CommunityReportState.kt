/*
 * Holds report-form state for one target.
 */
package community

data class CommunityReportState(
    val target: ReportTarget,
    val selectedCodes: List<String> = emptyList(),
    val detail: String = "",
    val isSubmitting: Boolean = false,
    val isUserBlockingAvailable: Boolean = false,
) {
    /**
     * Needs no submit in flight plus a chosen code or non-whitespace detail.
     */
    val isSubmittable: Boolean
        get() = !isSubmitting && (selectedCodes.isNotEmpty() || detail.isNotBlank())
}
