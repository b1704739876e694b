package billing

import app.billing2.InAppPurchasePlan

/** The plan list and daily grant endpoints a flavor registers with [PurchaseRepository]. */
interface PurchaseApi {
    suspend fun fetchList(
        clientType: String,
        inAppPurchaseChannel: String,
        cfgType: String?,
    ): ApiState<List<InAppPurchasePlan>>

    suspend fun fetchByCodes(
        clientType: String,
        planCodes: List<String>,
    ): ApiState<List<InAppPurchasePlan>>

    suspend fun grantDailyCreditsIfEligible(clientType: String): ApiState<DailyCreditsGrantDto>
}
