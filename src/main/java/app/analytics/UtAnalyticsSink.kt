/*
 * Forwards analytics calls to the UT SDK. Account updates are logged and guarded by runCatching.
 * Custom events are built with UTCustomHitBuilder from the name, page and properties, then sent
 * through the default tracker.
 */
package app.analytics

import android.util.Log
import app.analytics2.AnalyticsClient
import com.ut.mini.UTAnalytics
import com.ut.mini.UTHitBuilders

/**
 * 把 `UTAnalytics` 包装成 [AnalyticsClient]。
 */
internal object UtAnalyticsSink : AnalyticsClient {

    private const val TAG = "HappyShrimpAnalytics"

    override fun updateUserAccount(userId: String?, userNick: String?) {
        Log.d(TAG, "[UT] updateUserAccount: $userId / $userNick")
        // A null id or nick becomes an empty string before the SDK call.
        runCatching {
            // 第 3 参传空串。
            UTAnalytics.getInstance().updateUserAccount(userNick ?: "", userId ?: "", "")
        }.onFailure { Log.w(TAG, "[UT] updateUserAccount failed", it) }
    }

    override fun trackCustomEvent(eventName: String, page: String, props: Map<String, String>) {
        Log.d(TAG, "[UT] trackCustomEvent: $eventName @ $page, props=$props")
        val builder = UTHitBuilders.UTCustomHitBuilder(eventName)
        builder.setEventPage(page)
        props.forEach { (k, v) -> builder.setProperty(k, v) }
        // If defaultTracker is null, the hit is dropped without an error.
        UTAnalytics.getInstance().defaultTracker?.send(builder.build())
    }
}
