/*
 * Installs the given analytics implementation as the shared delegate and logs the delegate's class
 * name.
 */
package app.analytics2

import android.util.Log

/**
 * 把传入的实现写入 [AnalyticsDelegateHolder]。
 */
object AnalyticsBridgeInstaller {
    fun install(impl: AnalyticsClient) {
        AnalyticsDelegateHolder.delegate = impl
        Log.i(
            "DeltaAnalytics",
            "Analytics bridge installed (delegate=${impl::class.simpleName})"
        )
    }
}
