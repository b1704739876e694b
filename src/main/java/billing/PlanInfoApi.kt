package billing

import app.billing2.InAppPurchasePlan
import app.share.result.AppError
import app.share.result.Result2

/** Looks up one plan by its code. */
fun interface PlanInfoApi {
    suspend fun fetchByCode(planCode: String): ApiState<InAppPurchasePlan?>

    companion object {
        /**
         * Reads the plan from the in-app purchase plan list. A code the list does not hold is a
         * successful answer without data.
         */
        fun from(repository: InAppPurchaseRepository): PlanInfoApi =
            PlanInfoApi { planCode ->
                when (val plans = repository.getPlans(null)) {
                    is Result2.Success -> ApiState(success = true, data = plans.value.find { it.planCode == planCode })
                    is Result2.Failure ->
                        ApiState(
                            success = false,
                            errorCode = (plans.error as? AppError.Coded)?.code,
                            errorMsg = plans.error.message,
                        )
                }
            }
    }
}
