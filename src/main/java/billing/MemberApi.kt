package billing

import app.billing2.MemberOverview
import app.billing2.SubscriptionHistoryEntry
import app.share.result.Result2

/** The member API: the membership overview and the paged subscription history. */
interface MemberApi {
    suspend fun getMemberOverview(): Result2<MemberOverview>

    suspend fun getSubscriptionHistory(offset: Int, size: Int): Result2<List<SubscriptionHistoryEntry>>
}
