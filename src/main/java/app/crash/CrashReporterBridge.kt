/*
 * Installs the process-wide crash reporter by writing the given implementation into
 * CrashDelegateHolder, which replaces the default no-op reporter.
 */
package app.crash

import android.util.Log

/**
 * 将 crash reporter 实现装载到 [CrashDelegateHolder]。
 */
object CrashReporterBridge {

    fun install(impl: CrashReporterDelegate) {
        CrashDelegateHolder.delegate = impl
        Log.i("DeltaCrash", "CrashReporter bridge installed (delegate=${impl::class.simpleName})")
    }
}
