/*
 * Holds one plan's price, store product fields and feature lists, and derives a tier label from
 * them. The normalizedTier getter uses an explicit tierCode when one is given. Only when tierCode
 * is blank does it fall back to checking the plan code prefix and the plan name.
 */
package app.billing2

data class BillingPlan(
        val planCode: String,
        val planName: String,
        val category: PlanType,
        val amount: Long,
        val currency: String,
        val tierCode: String = "",
        val recurringInterval: String = "",
        val originalAmount: Long? = null,
        val features: List<String> = emptyList(),
        val disabledFeatures: List<String> = emptyList(),
        val storeProductId: String? = null,
        val storeBasePlanId: String? = null,
        val storeProductType: String? = null,
        val storeDisplayPrice: String? = null,
        val isFree: Boolean = false
) {
    /** 优先读 tierCode，为空时按 planCode/planName 推断档位。 */
    val normalizedTier: String
        get() {
            // Trimming and uppercasing make " professional " map to PRO. Any other non-blank value
            // passes through unchanged, so "gold" yields "GOLD".
            val tier = tierCode.trim().uppercase()
            if (tier.isNotEmpty()) {
                // PROFESSIONAL 按 PRO 处理。
                return if (tier == "PROFESSIONAL") "PRO" else tier
            }

            // 编码以 pro_/professional_ 开头，或名称含“pro”/“专业”时视为 PRO，否则为 STANDARD。
            val normalizedPlanCode = planCode.trim().lowercase()
            // The name checks match substrings in any position. For example, planCode "std_month"
            // with planName "专业版" yields PRO.
            val looksLikePro = normalizedPlanCode.startsWith("pro_") ||
                    normalizedPlanCode.startsWith("professional_") ||
                    planName.contains("pro", ignoreCase = true) ||
                    planName.contains("专业")
            return if (looksLikePro) "PRO" else "STANDARD"
        }
}
