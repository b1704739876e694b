package billing

import app.billing2.CreditType
import app.billing2.CreditsOverview
import app.billing2.CreditsRecord
import app.billing2.DailyCreditsGrant
import app.share.result.Result2

/** The credits endpoints: overview, paged records, current balance and the daily grant. */
interface CreditsApi {
    suspend fun fetchCreditsOverview(): Result2<CreditsOverview>

    suspend fun fetchCreditRecords(
        creditType: CreditType,
        pageIndex: Int,
        pageSize: Int,
    ): Result2<List<CreditsRecord>>

    suspend fun queryCredits(): Result2<Long>

    suspend fun grantDailyCredits(): Result2<DailyCreditsGrant>
}
