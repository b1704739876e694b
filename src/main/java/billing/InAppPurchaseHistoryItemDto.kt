/*
 * Maps one server purchase-history record to the domain Purchase that the order page lists. The
 * record is decoded with kotlinx.serialization into this flat DTO, whose fields cover both kinds
 * of record. toHistoryEntry then reads recordType to build either a Purchase.CreditsPurchase or a
 * Purchase.Subscription, copying only the fields that kind uses. It returns null for any other
 * type, so the caller can leave that entry out.
 */
package billing

import app.billing2.Purchase
import kotlinx.serialization.Serializable

/**
 * One entry of the purchase history: a credits pack or a subscription, told apart by
 * [recordType]. Every field has a default, so a partial entry still decodes.
 */
@Serializable
data class InAppPurchaseHistoryItemDto(
    val recordType: String = "",
    val id: String = "",
    val inAppPurchaseNo: String = "",
    val subscriptionBizId: String = "",
    val planCode: String = "",
    val planName: String = "",
    val durationType: String = "",
    val status: String = "",
    val credits: Long = 0,
    val amount: Long = 0,
    val currency: String = "",
    val inAppPurchaseChannel: String = "",
    val gmtCreate: Long = 0,
    val inAppPurchaseTime: Long = 0,
    val effectiveTime: Long = 0,
    val expireTime: Long = 0,
    val nextPeriodInAppPurchaseTime: Long = 0,
    val nextPeriodAmount: Long = 0,
    val nextPeriodCurrency: String = "",
    val nextPeriodCredits: Long = 0,
    val renewalInAppPurchaseChannel: String = "",
    val cancellable: Boolean = false,
) {
    /**
     * The entry as the order page shows it; null for an unknown record type. A blank id falls back
     * to the order number.
     */
    fun toHistoryEntry(): Purchase? {
        // ifBlank also treats whitespace as blank: with id "" and inAppPurchaseNo "P1" the entry
        // id is "P1", and when both are blank the id stays blank.
        val entryId = id.ifBlank { inAppPurchaseNo }
        // Trimming and uppercasing make " credits" and "Credits" match "CREDITS". "SUBSCRIPTION"
        // and "MEMBERSHIP" both give a Subscription, whose name falls back to planCode when
        // planName is blank, while a credits entry leaves out the subscription and next-period
        // fields.
        return when (recordType.trim().uppercase()) {
            "CREDITS" -> Purchase.CreditsPurchase(
                id = entryId,
                occurredAtMillis = gmtCreate,
                orderNo = inAppPurchaseNo,
                planCode = planCode,
                creditsAmount = credits,
                paidAmountMinor = amount,
                currency = currency,
                inAppPurchaseChannel = inAppPurchaseChannel,
                paidAtMillis = inAppPurchaseTime,
            )
            "SUBSCRIPTION", "MEMBERSHIP" -> Purchase.Subscription(
                id = entryId,
                occurredAtMillis = gmtCreate,
                subscriptionBizId = subscriptionBizId,
                orderNo = inAppPurchaseNo,
                planCode = planCode,
                displayName = planName.ifBlank { planCode },
                durationType = durationType,
                status = status.toPurchaseState(),
                paidAmountMinor = amount,
                currency = currency,
                inAppPurchaseChannel = inAppPurchaseChannel,
                paidAtMillis = inAppPurchaseTime,
                effectiveAtMillis = effectiveTime,
                expiresAtMillis = expireTime,
                nextChargeAtMillis = nextPeriodInAppPurchaseTime,
                nextChargeAmountMinor = nextPeriodAmount,
                nextChargeCurrency = nextPeriodCurrency,
                nextPeriodCredits = nextPeriodCredits,
                renewalInAppPurchaseChannel = renewalInAppPurchaseChannel,
                cancellable = cancellable,
            )
            else -> null
        }
    }
}
