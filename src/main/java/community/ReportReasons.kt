/*
 * Keeps fixed report-reason lists for each report target and uses them to look up and sort a
 * user's selections. reasonsFor picks a target's list, and splitSelections and findReasonByCode
 * both go through it. A code that is not in that target's list is therefore never returned or
 * kept.
 */
package community

/**
 * Client-side catalogs of report reasons per report target.
 */
object ReportReasons {
    /** Policy violation reasons for songs. */
    val songPolicyReasons: List<ReportReason> =
        listOf(
            // 1) 成人色情内容
            ReportReason.SEXUAL_CONTENT,
            // 2) 暴力血腥恐怖
            ReportReason.VIOLENCE_OR_GORE,
            // 3) 危险与违法行为
            ReportReason.DANGEROUS_ACTS,
            // 4) 仇恨与歧视
            ReportReason.HATE_OR_DISCRIMINATION,
            // 5) 霸凌与骚扰他人
            ReportReason.HARASSMENT_OR_ABUSE,
            // 6) 敏感政治内容
            ReportReason.SENSITIVE_POLITICAL,
            // 7–9) 虚假信息、隐私泄露、有害内容
            ReportReason.MISLEADING_OR_FALSE,
            ReportReason.PRIVACY_VIOLATION,
            ReportReason.HARMFUL_CONTENT,
        )

    /** Quality issue reasons for songs. */
    val songQualityReasons: List<ReportReason> =
        listOf(
            ReportReason.PROMPT_MISINTERPRETATION,
            ReportReason.DOES_NOT_MATCH_INPUT,
            ReportReason.OFF_KEY,
            ReportReason.NOISE_OR_CLIPPING,
            ReportReason.UNNATURAL_VOCALS,
            ReportReason.INCORRECT_OR_MISSING_LYRICS,
            ReportReason.CHAOTIC_RHYTHM,
            ReportReason.INCOHERENT_ACCOMPANIMENT,
            ReportReason.ABRUPT_STOP,
        )

    val commentReasons: List<ReportReason> =
        listOf(
            ReportReason.SPAM,
            ReportReason.INAPPROPRIATE_OR_ADULT,
            ReportReason.SELF_PROMOTION,
            ReportReason.INTELLECTUAL_PROPERTY,
        )

    fun reasonsFor(kind: ReportTarget2): List<ReportReason> =
        when (kind) {
            // Policy reasons come before quality reasons, so the split output follows the catalog
            // order above.
            ReportTarget2.Song -> songPolicyReasons + songQualityReasons
            ReportTarget2.Comment -> commentReasons
        }

    fun splitSelections(
        kind: ReportTarget2,
        selections: List<ReportSelection>,
    ): Pair<List<ReportSelection>, List<ReportSelection>> {
        // Selections are matched on the enum name; if a code appears more than once, associateBy
        // keeps the last selection.
        val byCode = selections.associateBy { it.code }
        val allowed = reasonsFor(kind)
        // Looping over the allowed catalog instead of the selections drops codes outside the
        // target's list, so a Song selection coded SPAM is discarded. Output follows catalog
        // order, not selection order.
        val policy = allowed.filter { it.category == ReportCategory.PolicyViolation }.mapNotNull { byCode[it.name] }
        val quality = allowed.filter { it.category == ReportCategory.QualityIssue }.mapNotNull { byCode[it.name] }
        return policy to quality
    }

    /**
     * Exact, case-sensitive match on the enum name within the target's list, so a code from the
     * other target gives null.
     */
    fun findReasonByCode(kind: ReportTarget2, code: String): ReportReason? =
        reasonsFor(kind).find { it.name == code }
}
