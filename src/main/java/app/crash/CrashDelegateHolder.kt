package app.crash

/**
 * 当前使用的 crash reporter。
 *
 * 默认是 [NoOpCrashReporter]，调用 [CrashReporterBridge.install] 装载真实实现。
 */
object CrashDelegateHolder {
    /**
     * Volatile, so an install on one thread is seen by reporters on other threads.
     */
    @Volatile
    var delegate: CrashReporterDelegate = NoOpCrashReporter
}
