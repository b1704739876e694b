package app.analytics2

/**
 * 单一委托位置：默认 [NoOpDeltaAnalytics]；由 [AnalyticsBridgeInstaller] 替换为
 * 真实实现。
 */
object AnalyticsDelegateHolder {
    /**
     * Volatile so a delegate installed on one thread is visible to readers on others without
     * locking.
     */
    @Volatile
    var delegate: AnalyticsClient = NoOpDeltaAnalytics
}
