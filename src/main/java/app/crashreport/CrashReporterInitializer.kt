/*
 * Builds and initializes a CrashReporterBridge, then installs it through the app.crash bridge only
 * after initialize returns. Any throwable is logged and swallowed, so app start-up continues and
 * the previous delegate stays in place. CrashReporterInitializer.init runs this path without user
 * details.
 */
package app.crashreport

import android.app.Application
import android.util.Log
import app.crash.CrashReporterBridge as CrashReporting

/**
 * 初始化 Motu 崩溃上报;成功后以 [CrashReporterBridge] 覆盖默认 NoOp delegate,失败时保持 NoOp。
 */
fun initializeAndroidCrashReporter(
    application: Application,
    appKey: String,
    appVersion: String,
    channel: String,
    userId: String? = null,
    userNickname: String? = null,
) {
    try {
        val bridge = CrashReporterBridge(application, appKey)
        bridge.initialize(
            appVersion = appVersion,
            channel = channel,
            userId = userId,
            userNickname = userNickname,
        )
        // Installing after initialize means an exception during Motu setup skips the install, so a
        // half-configured delegate is never installed.
        CrashReporting.install(bridge)
        Log.i(CRASH_LOG_TAG, "initializeAndroidCrashReporter: success, appKey=$appKey")
    } catch (e: Throwable) {
        Log.e(CRASH_LOG_TAG, "initializeAndroidCrashReporter: failed; bridge stays on NoOp delegate", e)
    }
}

/** The start-up entry for crash reporting; see [initializeAndroidCrashReporter]. */
object CrashReporterInitializer {
    /**
     * No userId or nickname is passed, so both start as null until setUserInfo is called on the
     * installed delegate.
     */
    fun init(application: Application, appKey: String, appVersion: String, channel: String) {
        initializeAndroidCrashReporter(application, appKey, appVersion, channel)
    }
}
