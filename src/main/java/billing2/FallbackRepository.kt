package billing2

import app.billing2.OrderManagementPage
import app.share.result.Result2 as Result

internal class FallbackRepository(
 private val primary: BillingRepository,
 private val fallback: BillingRepository
) : BillingRepository {
 override suspend fun fetchPage(cursor: String?, limit: Int): Result<OrderManagementPage> {
 // Any primary failure retries the same cursor and limit on fallback, whose failure is returned as
 // is.
 return when (val primaryResult = primary.fetchPage(cursor, limit)) {
 is Result.Success -> primaryResult
 is Result.Failure -> fallback.fetchPage(cursor, limit)
 }
 }

 /**
  * The primary is never consulted here.
  */
 override suspend fun cancelSubscription(subscriptionBizId: String): Result<Boolean> {
 return fallback.cancelSubscription(subscriptionBizId)
 }
}
