package billing2

import app.share.result.Result2 as Result

internal class FallbackRepository(
 private val primary: BillingRepository,
 private val fallback: BillingRepository
) : BillingRepository {
 override suspend fun fetchWithFallback(query: String, page: Int): Result<*> {
 // Any primary failure retries the same query and page on fallback, whose failure is returned as
 // is.
 return when (val primaryResult = primary.fetchWithFallback(query, page)) {
 is Result.Success -> primaryResult
 is Result.Failure -> fallback.fetchWithFallback(query, page)
 }
 }

 /**
  * The primary is never consulted here.
  */
 override suspend fun lookupFallback(query: String): Result<*> {
 return fallback.lookupFallback(query)
 }
}
