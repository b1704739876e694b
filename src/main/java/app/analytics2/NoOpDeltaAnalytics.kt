/*
 * An internal AnalyticsClient that sends nothing and only writes each call and its arguments to
 * the Android debug log under the "DeltaAnalytics" tag.
 */
package app.analytics2

import android.util.Log

internal object NoOpDeltaAnalytics : AnalyticsClient {
    override fun updateUserAccount(userId: String?, accountInfo: String?) {
        Log.d("DeltaAnalytics", "[NoOp] updateUserAccount: $userId / $accountInfo")
    }

    override fun trackCustomEvent(eventName: String, page: String, props: Map<String, String>) {
        Log.d("DeltaAnalytics", "[NoOp] trackCustomEvent: $eventName @ $page, props=$props")
    }
}
