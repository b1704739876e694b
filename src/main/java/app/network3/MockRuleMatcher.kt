/*
 * Suspends until the gate's callback reports whether the key matches, then cancels both the wait
 * and the returned handle.
 */
package app.network3

import kotlinx.coroutines.CompletableDeferred

/**
 * 以 [requestKey] 调用 [startMatch]，挂起等待回调给出的结果；
 * 结束时取消等待并取消匹配。
 */
suspend fun RequestGate.matchesMockRule(requestKey: String): Boolean {
    val deferred = CompletableDeferred<Boolean>()
    val cb = request(requestKey) { s -> deferred.complete(s) }
    return try {
        deferred.await()
    } finally {
        deferred.cancel()
        cb.cancel()
    }
}
