/*
 * Starts the PrivacyDoubleList SDK once reporting is allowed. When SafeguardIntegration reports
 * that it is installed, the method force-disables the SDK config instead. Otherwise it installs
 * the UT compatibility reporter and initializes the SDK with AOP and config fetching on.
 * initialized is set only after init succeeds, so a call that throws leaves it false and a later
 * call tries again. The force-disable path also leaves it unset, so that path repeats on every
 * call.
 */
package app.device2

import android.app.Application
import app.log.AppLogger
import com.alibaba.mobsec.privacydoublelist.PrivacyDoubleList
import com.alibaba.wireless.security.aopsdk.config.ConfigManager
import safeguard.SafeguardIntegration

internal object PrivacyInitializer {
    private var initialized = false

    /** 允许上报后初始化 PDL SDK，只执行一次 */
    @Synchronized
    fun init2(application: Application) {
        // Without consent the call does nothing and records nothing, so it has to be called again
        // after grantConsent.
        if (!ConsentStore.allowsReporting()) return
        if (initialized) return

        try {
            if (SafeguardIntegration.isInstalled) {
                ConfigManager.getInstance().forceDisable()
                AppLogger.d("PrivacyDoubleList", "disabled for startup recovery")
                return
            }
            AppLogger.d(
                "PrivacyDiag",
                "stage=init_begin sdk=1.1.3 appKey=YOUR_APP_KEY orange=online",
            )
            UtCompatInstaller.install()
            val config =
                PrivacyDoubleList.InitConfig.Builder()
                    .apply {
                        initAop(true)
                        setDebug(false)
                        setFetchConfig(true)
                    }
                    .build()
            PrivacyDoubleList.getInstance().init(application, config)
            initialized = true
            NoOpHelper.INSTANCE.warmUp()
            AppLogger.d(
                "PrivacyDoubleList",
                "initialized after consent, appKey=YOUR_APP_KEY",
            )
        } catch (t: Throwable) {
            AppLogger.e(
                "PrivacyDiag",
                "stage=init_failed error=${t::class.java.simpleName}",
                t,
            )
        }
    }
}
