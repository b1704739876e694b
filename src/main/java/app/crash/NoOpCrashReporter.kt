/*
 * Fallback crash reporter that writes each report, user update and breadcrumb only to logcat under
 * the DeltaCrash tag, so nothing is lost silently before a real reporter is installed.
 */
package app.crash

import android.util.Log

/** 默认空实现：未装载真实 reporter 时把异常写 logcat，避免静默丢失。 */
internal object NoOpCrashReporter : CrashReporterDelegate {
    override fun reportException(throwable: Throwable, extraInfo: Map<String, String>) {
        Log.e("DeltaCrash", "[NoOp] reportException: extra=$extraInfo", throwable)
    }

    override fun setUserInfo(userId: String?, userNick: String?) {
        Log.d("DeltaCrash", "[NoOp] setUserInfo: userId=$userId, userNick=$userNick")
    }

    override fun addBreadcrumb(message: String, category: String) {
        Log.d("DeltaCrash", "[NoOp][$category] $message")
    }
}
