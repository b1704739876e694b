/*
 * Classifies and validates in-app purchase plans for billing. Public methods delegate to private
 * helpers that map categories to PlanType, decide whether an AppError is retryable, check a plan
 * is purchasable, resolve an event's plan type and build a one-line plan summary. toPurchaseModel
 * decodes each plan's JSON ext info for tier, pricing and features, and treats undecodable data as
 * absent.
 */
package billing

import app.billing2.BillingPlan
import app.billing2.InAppPurchasePlan
import app.billing2.PaymentEvent
import app.billing2.PlanType
import app.share.result.AppError
import kotlinx.serialization.json.Json

object PurchaseMapper {

    /**
     * Unknown keys are skipped, and values invalid for their property fall back to its default
     * instead of failing the decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    fun toPlanType(plan: InAppPurchasePlan): PlanType? = parsePlanType(plan)

    fun isRetryableError(error: AppError): Boolean = isRetryable(error)

    fun isValidPurchase(plan: InAppPurchasePlan): Boolean = isValid(plan)

    fun checkPurchase(
        plan: InAppPurchasePlan,
        productId: String,
        orderNo: String,
        expectedPlanType: PlanType
    ): Boolean = validatePurchase(plan, productId, orderNo, expectedPlanType)

    fun resolvePlan(event: PaymentEvent, plans: List<InAppPurchasePlan>): PlanType? =
        buildPlanType(event, plans)

    fun summarizePlans(plans: List<InAppPurchasePlan>): String = joinPlanSummaries(plans)

    /**
     * Matching ignores case, so "credits" gives CREDITS; any other category, empty included, gives
     * null.
     */
    private fun parsePlanType(plan: InAppPurchasePlan): PlanType? = when {
        plan.planCategory.equals("MEMBERSHIP", ignoreCase = true) -> PlanType.MEMBERSHIP
        plan.planCategory.equals("CREDITS", ignoreCase = true) -> PlanType.CREDITS
        else -> null
    }

    /**
     * Status 503 is retryable and 404 is not; business errors are retryable only with the exact
     * code APPLE_IAP_ERROR.
     */
    private fun isRetryable(error: AppError): Boolean = when (error) {
        is AppError.NetworkError -> true
        is AppError.HttpError -> error.status >= 500
        is AppError.ApiBusiness -> error.code == "APPLE_IAP_ERROR"
        else -> false
    }

    private fun isValid(plan: InAppPurchasePlan): Boolean {
        val planType = toPlanType(plan)
        // An unknown category rejects even a free plan, a free plan passes without a product id,
        // and a paid plan needs the APPLE channel in any case plus a non-blank channel product id.
        return when {
            planType == null -> false
            plan.isFree -> true
            plan.inAppPurchaseChannel.equals("APPLE", ignoreCase = true) -> {
                val productId = plan.channelProductId
                productId != null && productId.isNotBlank()
            }
            else -> false
        }
    }

    private fun validatePurchase(
        plan: InAppPurchasePlan,
        productId: String,
        orderNo: String,
        expectedPlanType: PlanType
    ): Boolean = PurchaseVerifier.verify(plan, productId, orderNo, expectedPlanType)

    // Returns null when the ext info is blank or cannot be decoded.
    private fun parseOrderDto(value: String): BillingExtInfo? {
        if (value.isBlank()) {
            return null
        }
        return runCatching {
            json.decodeFromString(BillingExtInfo.serializer(), value)
        }.getOrNull()
    }

    private fun buildPlanType(event: PaymentEvent, plans: List<InAppPurchasePlan>): PlanType? {
        // The first plan matching the event's product id or plan code wins, so list order decides
        // between several matches.
        val matchedPlan = plans.firstOrNull { plan ->
            plan.channelProductId == event.purchaseRecord.productId || plan.planCode == event.purchaseRecord.planCode
        }
        // A plan type already on the event wins, and the matched plan's category is only a
        // fallback.
        return event.planType ?: matchedPlan?.let { toPlanType(it) }
    }

    fun toPurchaseModel(plan: InAppPurchasePlan): BillingPlan {
        val orderDto = parseOrderDto(plan.extInfo)
        val extDto = orderDto?.showFields
        // A blank tier counts as missing and falls back to the show fields' tierCode, then to an
        // empty string.
        val resolvedTier = orderDto?.tier?.ifBlank { null } ?: extDto?.tierCode.orEmpty()
        // Unlike toPlanType, any category other than CREDITS defaults to MEMBERSHIP here instead
        // of null.
        val planType = when {
            plan.planCategory.equals("CREDITS", ignoreCase = true) -> PlanType.CREDITS
            else -> PlanType.MEMBERSHIP
        }
        return BillingPlan(
            planCode = plan.planCode,
            planName = plan.planName,
            category = planType,
            amount = plan.amount,
            currency = plan.currency,
            tierCode = resolvedTier,
            recurringInterval = plan.recurringInterval,
            originalAmount = extDto?.originalAmount,
            features = extDto?.features.orEmpty(),
            disabledFeatures = extDto?.disableFeatures.orEmpty(),
            isFree = plan.isFree
        )
    }

    // Keeps a field on one summary line: separators and whitespace become '_'.
    private fun sanitizeField(value: String?): String {
        // The value is cut to 128 characters before mapping, so "a b,c" becomes "a_b_c"; only a
        // null or empty value reaches the "-" fallback, since whitespace has already become '_'.
        val raw = value.orEmpty().take(128)
        return raw
            .map { char ->
                when {
                    char.isWhitespace() -> '_'
                    char in listOf('[', ']', '{', '}', ';', ',', '=') -> '_'
                    else -> char
                }
            }
            .joinToString("")
            .ifBlank { "-" }
    }

    private fun joinPlanSummaries(plans: List<InAppPurchasePlan>): String {
        // Only the first 20 plans are described, so 25 plans end with ";...+5" and an empty list
        // gives "[]".
        val summaries = plans.take(20).joinToString(separator = ";") { describePlan(it) }
        val more = (plans.size - 20).coerceAtLeast(0)
        return "[$summaries${if (more > 0) ";...+$more" else ""}]"
    }

    private fun describePlan(plan: InAppPurchasePlan): String {
        // Each string field goes through sanitizeField, so plan values cannot add the brace,
        // comma, equals or semicolon separators this format relies on.
        return "{planCode=${sanitizeField(plan.planCode)},productId=${sanitizeField(plan.channelProductId)}," +
            "category=${sanitizeField(plan.planCategory)},type=${sanitizeField(plan.planType)}," +
            "channel=${sanitizeField(plan.inAppPurchaseChannel)},priceSource=${sanitizeField(plan.priceSource)}," +
            "isFree=${plan.isFree}}"
    }
}
