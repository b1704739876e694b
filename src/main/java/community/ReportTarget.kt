/*
 * Describes what a report points at: its kind, its id, an optional owner id and a surface.
 */
package community

data class ReportTarget(
    val kind: ReportTarget2,
    val targetId: String,
    val ownerId: String?,
    val surface: String,
)
