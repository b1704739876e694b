/*
 * Implements the credit repository over a purchase service: fetching the overview refreshes
 * purchases first, then reads the service's cached overview state; record pages pass straight
 * through.
 */
package billing

import app.billing2.CreditType
import app.billing2.CreditsOverview
import app.billing2.CreditsRecord
import app.share.result.AppError
import app.share.result.Result2

class BillingRepositoryImpl(
    private val repository: PurchaseService,
) : CreditRepository {

    /**
     * A refresh Failure is returned unchanged; a Success whose cached overview is still null
     * becomes an UnknownError Failure.
     */
    override suspend fun fetchOverview(): Result2<CreditsOverview> =
        when (val result = repository.refreshPurchases()) {
            // A successful refresh only signals that the overview state was updated.
            is Result2.Success -> repository.creditsOverview.value
                ?.let { Result2.Success(it) }
                ?: Result2.Failure(AppError.UnknownError("Credits overview unavailable after refresh"))
            is Result2.Failure -> result
        }

    override suspend fun fetchRecords(
        creditType: CreditType,
        page: Int,
        size: Int,
    ): Result2<List<CreditsRecord>> = repository.loadHistory(
        creditType = creditType,
        page = page,
        size = size,
    )
}
