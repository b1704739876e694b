/*
 * Answers subscription lifecycle questions: whether a standard plan is in effect or active, which
 * SubscriptionState bucket a status maps to, how many days remain, and whether a plan change is
 * allowed. The object holds only fixed code sets, and every time-based method takes nowTime from
 * the caller. String codes are trimmed and upper-cased before they are looked up in those sets.
 */
package app.billing2

// Classify a subscription business status into a lifecycle bucket.
internal object SubscriptionStatusClassifier {
    // True only when planCode is in standardPlanCodes AND expireTime > nowTime.
    fun isStandardPlanInEffect(planCode: String?, expireTime: Long, nowTime: Long): Boolean {
        // A null plan code stays null, so it is never in the set and the result is false.
        val normalizedPlanCode = planCode?.trim()?.uppercase()
        return normalizedPlanCode in standardPlanCodes && expireTime > nowTime
    }

    fun toSubscriptionState(
        status: SubscriptionStatus,
        expireTime: Long,
        nowTime: Long,
    ): SubscriptionState {
        // CANCELING and CANCELED keep access only while expireTime is strictly after nowTime. When
        // the two are equal, the status counts as EXPIRED.
        return when (status) {
            SubscriptionStatus.RUNNING -> SubscriptionState.ACTIVE_RENEWING
            SubscriptionStatus.CANCELING,
            SubscriptionStatus.CANCELED,
            ->
                if (expireTime > nowTime) {
                    SubscriptionState.ACTIVE_CANCELED
                } else {
                    SubscriptionState.EXPIRED
                }

            SubscriptionStatus.EXPIRED -> SubscriptionState.EXPIRED
            // QUEUED, DEFERRED and UNKNOWN are not treated as live or ended, so they map to OTHER.
            SubscriptionStatus.QUEUED -> SubscriptionState.OTHER
            SubscriptionStatus.DEFERRED -> SubscriptionState.OTHER
            SubscriptionStatus.UNKNOWN -> SubscriptionState.OTHER
        }
    }

    // Whole days left until expireTime, a partial day counting as a full one.
    // Clamps to zero on a past expireTime.
    fun remainingDays(expireTime: Long, nowTime: Long): Long {
        val remainingMs = expireTime - nowTime
        if (remainingMs <= 0L) {
            return 0L
        }
        // For example, a gap of 90,000,000 ms is 1 full day plus a partial day, which gives 2. A
        // gap of exactly 86,400,000 ms gives 1.
        val fullDays = remainingMs / DAY_MS
        val hasPartialDay = remainingMs % DAY_MS != 0L
        return fullDays + if (hasPartialDay) 1L else 0L
    }

    // Plan codes counted as a standard membership plan.
    private val standardPlanCodes: Set<String> = setOf(
        "STANDARD",
        "PRO",
    )

    /**
     * Milliseconds per day, so remainingDays treats both times as milliseconds.
     */
    private const val DAY_MS = 86_400_000L

    private val yearlyPeriodCodes: Set<String> = setOf(
        "YEAR",
        "YEARLY",
        "ANNUAL",
    )

    /**
     * A null or blank period normalizes to an empty string, which is never yearly.
     */
    private fun isYearlyPeriod(periodCode: String?): Boolean {
        return periodCode.normalizeCode() in yearlyPeriodCodes
    }

    private fun String?.normalizeCode(): String {
        return this.orEmpty().trim().uppercase()
    }

    fun canChangePlan(
        currentPlanCode: String?,
        currentPeriodCode: String?,
        targetPlanCode: String?,
        targetPeriodCode: String?,
        currentStatus: String?,
        subscriptionChannel: String?,
        currentInAppPurchaseChannel: String,
    ): Boolean {
        // Null or blank plan codes become empty and match no rule below, so such pairs fall
        // through to true.
        val current = currentPlanCode.normalizeCode()
        val target = targetPlanCode.normalizeCode()
        // A downgrade from PRO to STANDARD is refused, whatever the other arguments are.
        if (current == "PRO" && target == "STANDARD") {
            return false
        }
        // A STANDARD to PRO upgrade needs the subscription and the current in-app purchase to use
        // the same channel.
        if (
            current == "STANDARD" &&
            target == "PRO" &&
            !isSameChannel(subscriptionChannel, currentInAppPurchaseChannel)
        ) {
            return false
        }
        if (current == "STANDARD" && target == "PRO" && isCancelingStatus(currentStatus)) {
            return false
        }
        // Moving from a yearly to a non-yearly period is refused. For example, "annual" to "MONTH"
        // gives false. Monthly to yearly passes.
        if (
            current == "STANDARD" &&
            target == "PRO" &&
            isYearlyPeriod(currentPeriodCode) &&
            !isYearlyPeriod(targetPeriodCode)
        ) {
            return false
        }
        // Same-plan changes and upgrades that pass every check are allowed.
        return true
    }

    /**
     * A null status is not in the set, so it gives false. Both spellings of cancel are accepted.
     */
    fun isCancelingStatus(status: String?): Boolean {
        val normalized = status?.trim()?.uppercase()
        return normalized in cancelingStatusCodes
    }

    fun isSameChannel(
        subscriptionChannel: String?,
        currentInAppPurchaseChannel: String,
    ): Boolean {
        // The match ignores case and surrounding spaces, so " alipay " matches "ALIPAY". An empty
        // subscription channel never matches.
        val subChannel = subscriptionChannel.normalizeCode()
        return subChannel.isNotEmpty() && subChannel == currentInAppPurchaseChannel.normalizeCode()
    }

    // Statuses that keep a standard plan active regardless of expiry.
    private val activeStatusCodes: Set<String> = setOf(
        "RUNNING",
        "ACTIVE",
    )

    // Canceling/canceled statuses stay active until expire_time passes.
    private val cancelingStatusCodes: Set<String> = setOf(
        "CANCELING",
        "CANCELLING",
        "CANCELLED",
        "CANCELED",
    )

    // Statuses for which a standard plan is never active.
    private val expiredStatusCodes: Set<String> = setOf(
        "EXPIRED",
        "QUEUED",
        "DEFERRED",
    )

    /**
     * The checks run in order: plan code first, then the status sets, then expiry.
     */
    fun isStandardPlanActive(planCode: String?, expireTime: Long, status: String?, nowTime: Long): Boolean {
        val normalizedPlanCode = planCode?.trim()?.uppercase()
        if (normalizedPlanCode !in standardPlanCodes) {
            return false
        }
        val normalizedStatus = status?.trim()?.uppercase()
        // RUNNING or ACTIVE returns true even after expireTime has passed.
        if (normalizedStatus in activeStatusCodes) {
            return true
        }
        // These statuses return false even when expireTime is still in the future.
        if (normalizedStatus in expiredStatusCodes) {
            return false
        }
        if (normalizedStatus in cancelingStatusCodes) {
            return expireTime > nowTime
        }
        // A null or unrecognized status falls back to expiry. For example, "PAUSED" with a future
        // expireTime gives true.
        return expireTime > nowTime
    }
}
