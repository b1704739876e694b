package billing

import app.billing2.CreditType
import app.billing2.CreditsOverview
import app.billing2.CreditsRecord
import app.share.result.Result2

/** The credits data the credits-detail screen reads: the overview and paged history records. */
interface CreditRepository {
    suspend fun fetchOverview(): Result2<CreditsOverview>

    suspend fun fetchRecords(
        direction: CreditType,
        offset: Int,
        limit: Int,
    ): Result2<List<CreditsRecord>>
}
