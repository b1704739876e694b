/*
 * Sorts billing plans into monthly or yearly by matching keywords in their text, and picks a
 * current plan from a list. Both public functions look at the plan's own fields first and use a
 * separate text value only when there is no plan or its fields match no keyword.
 */
package app.profile.ui

import app.billing2.BillingPlan

/**
 * 优先按套餐字段识别周期，失败再按当前计划文本兜底。
 */
fun resolveDurationType(
    plan: BillingPlan?,
    overviewDurationType: String
): PlanDuration? {
    plan?.let { targetPlan ->
        durationTypeOfPlan(targetPlan)?.let { return it }
    }
    return durationTypeFromText(overviewDurationType)
}

fun findCurrentPlan(
    plans: List<BillingPlan>,
    plan: BillingPlan?,
    currentPlanCode: String,
    preferSameDuration: Boolean
): BillingPlan? {
    // A plan whose fields match no keyword gives null here, and that null does not fall back to
    // currentPlanCode.
    val targetDuration = plan?.let(::durationTypeOfPlan) ?: durationTypeFromText(currentPlanCode)

    // Matching on duration only happens when the caller asks for it and a duration was found;
    // otherwise the search starts at the yearly fallback.
    val sameDurationPlan = if (preferSameDuration && targetDuration != null) {
        plans.firstOrNull { durationTypeOfPlan(it) == targetDuration }
    } else {
        null
    }

    // 未找到同周期套餐时，依次回退到首个年付套餐和首个套餐。
    return sameDurationPlan
        ?: plans.firstOrNull(BillingPlan::isYearly)
        ?: plans.firstOrNull()
}

fun BillingPlan.isYearly(): Boolean {
    return durationTypeOfPlan(this) == PlanDuration.YEARLY
}

private fun durationTypeOfPlan(plan: BillingPlan): PlanDuration? {
    return durationTypeFromText(
        plan.recurringInterval,
        plan.planCode,
        plan.planName
    )
}

/**
 * 把不同来源的文本统一归类为月付或年付。
 */
private fun durationTypeFromText(vararg parts: String): PlanDuration? {
    // Joins the trimmed, upper-cased parts with spaces, so " month " becomes "MONTH".
    val content = parts.joinToString(separator = " ") { part ->
        normalizeText(part)
    }
    return when {
        // Yearly is tested first, so text that has both keywords, such as "YEAR 12 MONTHS", counts
        // as YEARLY.
        content.contains("YEAR") || content.contains("ANNUAL") || content.contains("包年") -> {
            PlanDuration.YEARLY
        }

        content.contains("MONTH") || content.contains("包月") -> {
            PlanDuration.MONTHLY
        }

        else -> null
    }
}

private fun normalizeText(text: String): String {
    return text.trim().uppercase()
}
