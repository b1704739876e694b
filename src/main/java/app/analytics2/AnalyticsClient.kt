package app.analytics2

/**
 * An analytics SDK behind [AnalyticsDelegateHolder]: the user account and plain custom events.
 */
interface AnalyticsClient {
    fun updateUserAccount(userId: String?, accountInfo: String?)

    fun trackCustomEvent(eventName: String, page: String, props: Map<String, String>)
}
