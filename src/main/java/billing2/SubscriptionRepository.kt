/*
 * Builds one page of the order-management list from order records and subscription history, both
 * fetched with the same page and size, plus the plan catalog and the member overview. Each history
 * entry becomes a Subscription item, matched to the same-plan order record created closest to its
 * start time. Order records of credit plans that no subscription has claimed become
 * CreditsPurchase items. A failure fetching orders or history ends the call with that failure,
 * while missing plans or overview only leave the fields they would fill at fallbacks. The combined
 * list is sorted running-first, then newest-first.
 */
package billing2

import app.billing2.InAppPurchaseOrderStatus
import app.billing2.InAppPurchasePlan
import app.billing2.MemberOverview
import app.billing2.OrderManagementPage
import app.billing2.Purchase
import app.billing2.SubscriptionHistoryEntry
import app.billing2.SubscriptionStatus
import app.share.result.Result2
import billing.InAppPurchaseRepository
import billing.MemberApi
import kotlin.math.abs

class SubscriptionRepository(
    private val inAppPurchaseApi: InAppPurchaseRepository,
    private val memberApi: MemberApi
) : BillingRepository {

    /**
     * Picks, among records with the entry's plan code, the one whose gmtCreate is nearest
     * entry.startTime in either direction, or null when none matches; for example, start 1000 with
     * records created at 900 and 1200 picks 900 (distance 100 against 200). On equal distance
     * minByOrNull keeps the earlier record, and one record may be matched by several entries.
     */
    private fun findClosestRecord(
        records: List<InAppPurchaseOrderStatus>,
        entry: SubscriptionHistoryEntry
    ): InAppPurchaseOrderStatus? {
        return records.asSequence()
            .filter { rec: InAppPurchaseOrderStatus -> isSameProduct(entry, rec) }
            .minByOrNull { rec: InAppPurchaseOrderStatus ->
                abs(rec.gmtCreate - entry.startTime)
            }
    }

    /**
     * Plan code equality is the only criterion.
     */
    private fun isSameProduct(entry: SubscriptionHistoryEntry, record: InAppPurchaseOrderStatus): Boolean {
        if (record.planCode == entry.planCode) {
            return true
        }
        return false
    }

    /**
     * Joins planName and extInfo with a space and takes the first digit run anywhere in that text,
     * stripping its commas; for example, "Pack 1,200 credits" gives 1200. It yields 0 when there
     * is no digit or the number does not fit in a Long.
     */
    private fun parseAmount(plan: InAppPurchasePlan): Long {
        val source = listOf(plan.planName, plan.extInfo).joinToString(" ")
        return AMOUNT_REGEX
            .find(source)
            ?.groupValues
            ?.getOrNull(1)
            ?.replace(",", "")
            ?.toLongOrNull()
            ?: 0L
    }

    /**
     * 判断 [plan] 是否属于 credits 充值项。
     *
     * 判断规则（满足任一即为 credits 项）：
     * 1. [planCategory] 忽略大小写等于 "CREDITS"
     * 2. [planCode] 忽略大小写包含 "credit"
     */
    private fun isCreditItem(plan: InAppPurchasePlan): Boolean {
        return plan.planCategory.equals("CREDITS", ignoreCase = true) ||
                plan.planCode.contains("credit", ignoreCase = true)
    }

    /**
     * The id prefix keeps credit ids apart from "subscription:" ids. Both times use
     * inAppPurchaseTime when it is positive and otherwise fall back to gmtCreate.
     */
    private fun toOrderItem(
        order: InAppPurchaseOrderStatus,
        plan: InAppPurchasePlan
    ): Purchase.CreditsPurchase = Purchase.CreditsPurchase(
        id = "inAppPurchase:${order.inAppPurchaseNo}",
        occurredAtMillis = if (order.inAppPurchaseTime > 0L) order.inAppPurchaseTime else order.gmtCreate,
        orderNo = order.inAppPurchaseNo,
        planCode = order.planCode,
        creditsAmount = parseAmount(plan),
        paidAmountMinor = order.amount,
        currency = order.currency,
        inAppPurchaseChannel = order.inAppPurchaseChannel,
        paidAtMillis = if (order.inAppPurchaseTime > 0L) order.inAppPurchaseTime else order.gmtCreate
    )

    private fun toSubscriptionItem(
        entry: SubscriptionHistoryEntry,
        record: InAppPurchaseOrderStatus?,
        plan: InAppPurchasePlan?,
        memberOverview: MemberOverview?
    ): Purchase.Subscription {
        val status = parseStatus(entry.status)
        // Only a running entry whose plan code equals the overview's current plan counts as the
        // current cycle; a null overview makes this false.
        val isCurrentCycle = status == SubscriptionStatus.RUNNING &&
            memberOverview?.currentPlanCode == entry.planCode

        return Purchase.Subscription(
            id = "subscription:${entry.id}",
            occurredAtMillis = entry.startTime,
            subscriptionBizId = entry.id.toString(),
            orderNo = record?.inAppPurchaseNo.orEmpty(),
            planCode = entry.planCode,
            displayName = entry.planName.ifBlank { plan?.planName.orEmpty() },
            durationType = entry.durationType,
            status = status,
            paidAmountMinor = record?.amount ?: plan?.amount ?: 0L,
            currency = record?.currency.orEmpty().ifBlank { plan?.currency.orEmpty() },
            inAppPurchaseChannel = record?.inAppPurchaseChannel.orEmpty().ifBlank { plan?.inAppPurchaseChannel.orEmpty() },
            paidAtMillis = if (record != null) {
                if (record.inAppPurchaseTime > 0L) record.inAppPurchaseTime else record.gmtCreate
            } else entry.startTime,
            effectiveAtMillis = entry.startTime,
            expiresAtMillis = entry.endTime,
            nextChargeAtMillis = if (isCurrentCycle && memberOverview != null) {
                memberOverview.nextPeriodInAppPurchaseTime
            } else entry.nextPeriodInAppPurchaseTime,
            nextChargeAmountMinor = if (isCurrentCycle) {
                memberOverview?.renewalAmount ?: record?.amount ?: 0L
            } else 0L,
            nextChargeCurrency = if (isCurrentCycle) memberOverview?.renewalCurrency.orEmpty() else "",
            0L,
            renewalInAppPurchaseChannel = if (isCurrentCycle) {
                memberOverview?.renewalInAppPurchaseChannel.orEmpty()
            } else "",
            cancellable = entry.cancellable,
        )
    }

    /**
     * Trimming and uppercasing before matching accepts both spellings of each status, in any case;
     * any other text maps to UNKNOWN.
     */
    private fun parseStatus(status: String): SubscriptionStatus {
        return when (status.trim().uppercase()) {
            "ACTIVE", "RUNNING" -> SubscriptionStatus.RUNNING
            "QUEUED" -> SubscriptionStatus.QUEUED
            "CANCELING", "CANCELLING" -> SubscriptionStatus.CANCELING
            "CANCELED", "CANCELLED" -> SubscriptionStatus.CANCELED
            "EXPIRED" -> SubscriptionStatus.EXPIRED
            "DEFERRED" -> SubscriptionStatus.DEFERRED
            else -> SubscriptionStatus.UNKNOWN
        }
    }

    override suspend fun cancelSubscription(subscriptionBizId: String) = inAppPurchaseApi.cancelSubscription(subscriptionBizId)

    override suspend fun fetchPage(
        cursor: String?,
        limit: Int
    ): Result2<OrderManagementPage> {
        val pageSize = limit
        // A missing, non-numeric or negative cursor starts at 0.
        val page = cursor?.toIntOrNull()?.coerceAtLeast(0) ?: 0

        val records: List<InAppPurchaseOrderStatus>
        // Orders are fetched first, so a failure there returns before history is requested; both
        // are required.
        when (val orderResult = inAppPurchaseApi.getOrders(page, pageSize)) {
            is Result2.Failure -> return orderResult
            is Result2.Success -> records = orderResult.value
        }
        val subscriptionList: List<SubscriptionHistoryEntry>
        when (val historyResult = memberApi.getSubscriptionHistory(page, pageSize)) {
            is Result2.Failure -> return historyResult
            is Result2.Success -> subscriptionList = historyResult.value
        }

        // Plans and the overview are optional; a failure becomes an empty list or null.
        val planList = when(val planResult = inAppPurchaseApi.getPlans(null)) {
                is Result2.Success -> planResult.value
                is Result2.Failure -> emptyList<InAppPurchasePlan>()
            }
        val memberOverview =
            when (val memberResult = memberApi.getMemberOverview()) {
                is Result2.Success -> memberResult.value
                is Result2.Failure -> null
            }
        // When plan codes repeat, associateBy keeps the last plan for each code.
        val planByCode = planList.associateBy { plan: InAppPurchasePlan -> plan.planCode }
        val subscriptionItems: ArrayList<Purchase.Subscription> = ArrayList()
        for (entry in subscriptionList ) {
            val closestRecord: InAppPurchaseOrderStatus? = findClosestRecord(records, entry)
            val plan: InAppPurchasePlan? = planByCode[entry.planCode]
            val subItem = toSubscriptionItem(
                entry,
                closestRecord,
                plan,
                memberOverview,
            )
            subscriptionItems.add(subItem)
        }

        // Subscriptions without a matched record add an empty string to this set.
        val subscriptionOrderNos = subscriptionItems.map { it.orderNo }.toSet()

        val creditItems: ArrayList<Purchase.CreditsPurchase> = ArrayList()
        for (record in records) {
            val plan = planByCode[record.planCode]
            // A record is listed as credits only when its plan is known, counts as a credit item
            // and its order number is not already used by a subscription.
            val creditItem = if (plan != null && isCreditItem(plan) && record.inAppPurchaseNo !in subscriptionOrderNos) {
                toOrderItem(record, plan)
            } else {
                null
            }
            creditItem?.let { creditItems.add(it) }
        }

        // Subscriptions precede credits here; because sortedWith is stable, items tied on both
        // comparators keep this order.
        val allItems = subscriptionItems + creditItems

        val portalOrder = FallbackComparator(
            RunningFirstComparator()
        )

        val sortedItems = allItems.sortedWith(portalOrder)

        // More is reported when either source filled the page; for example, with pageSize 20, 20
        // records and 5 entries still give true, and cursor "0" yields next cursor "20".
        val hasMoreRecords = records.size >= pageSize
        val hasMoreSubscriptions = subscriptionList.size >= pageSize
        val hasMore = hasMoreRecords || hasMoreSubscriptions

        return Result2.Success(
            OrderManagementPage(
                items = sortedItems,
                nextCursor = if (hasMore) (page + pageSize).toString() else null,
                hasMore = hasMore
            )
        )
    }

    companion object {

        /**
         * Group 1 captures a digit followed by any run of digits or commas.
         */
        private val AMOUNT_REGEX = Regex("""(\d[\d,]*)""")
    }
}
