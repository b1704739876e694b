package billing

import app.billing2.DailyCreditsGrant
import app.billing2.InAppPurchasePlan

class PurchaseRepository(
    private val api: () -> PurchaseApi? = { null },
    private val scopes: CoroutineScopes = ApplicationScopes,
    val planInfoApi: PlanInfoApi,
) {
    private fun api(): PurchaseApi? = api.invoke()

    suspend fun fetchList(
        clientType: String,
        inAppPurchaseChannel: String,
        cfgType: String? = null,
    ): ApiState<List<InAppPurchasePlan>> {
        // Throws if no provider is registered, unlike the daily credits grant.
        val provider = checkNotNull(api()) { "PurchaseApi not registered" }
        // Null and empty cfgType share a cache key. Deduplication keeps the first plan per pair,
        // treating a null product ID as empty.
        return scopes.call(CacheKeys.PURCHASE_LIST + cfgType.orEmpty() + "_" + inAppPurchaseChannel) {
            provider.fetchList(clientType, inAppPurchaseChannel, cfgType)
        }.map { plans -> plans.distinctByChannelPlan() }
    }

    suspend fun fetchByCodes(
        clientType: String,
        planCodes: List<String>,
    ): ApiState<List<InAppPurchasePlan>> {
        val provider = checkNotNull(api()) { "PurchaseApi not registered" }
        // Codes join in the given order, so reordered lists are cached separately.
        return scopes.call(CacheKeys.PURCHASE_INFO + planCodes.joinToString(",")) {
            provider.fetchByCodes(clientType, planCodes)
        }
    }

    // Uses planInfoApi, so no purchase provider is needed.
    suspend fun fetchByCode(
        planCode: String,
    ): ApiState<InAppPurchasePlan?> = scopes.call(CacheKeys.PURCHASE_INFO + planCode) {
        planInfoApi.fetchByCode(planCode)
    }

    // Never throws: no provider, null data, or any failure yields a default grant.
    suspend fun grantDailyCreditsIfEligible(clientType: String): DailyCreditsGrant {
        val provider = api() ?: return run {
            Dlog.w("PurchaseRepository", "grantDailyCreditsIfEligible: api not registered (clientType=$clientType)")
            DailyCreditsGrant()
        }
        return try {
            provider.grantDailyCreditsIfEligible(clientType = clientType).data?.toDomain() ?: DailyCreditsGrant()
        } catch (t: Throwable) {
            Dlog.e("PurchaseRepository", "grantDailyCreditsIfEligible failed (clientType=$clientType): ${t.message}", t)
            DailyCreditsGrant()
        }
    }

    // Keeps one plan per (channel product, base plan) pair.
    private fun List<InAppPurchasePlan>.distinctByChannelPlan(): List<InAppPurchasePlan> =
        groupingBy { (it.channelProductId ?: "") to it.channelBasePlanId }
            .reduce { _, first, _ -> first }
            .values
            .toList()
}
