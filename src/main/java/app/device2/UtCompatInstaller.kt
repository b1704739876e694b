/*
 * Connects the PrivacyDoubleList reporter to UT analytics when UTTracker has no setProperties
 * method, which is found by reflection. If the method exists, install returns. Otherwise it
 * registers a UtReporter whose sender builds a custom hit for page Page_PrivacyCompliance, event
 * 19999, with the payload under privacyInfo, and sends it through the DoubleList tracker.
 */
package app.device2

import app.log.AppLogger
import com.alibaba.mobsec.privacydoublelist.report.PrivacyDoubleListReporter
import com.ut.mini.UTAnalytics
import com.ut.mini.UTTracker
import com.ut.mini.internal.UTOriginalCustomHitBuilder

internal object UtCompatInstaller {
    fun install() {
        if (!ConsentStore.allowsReporting()) {
            return
        }
        // UTTracker 自带 setProperties 时直接使用 SDK 自身的上报，否则安装兼容上报器
        val hookedReporter =
            runCatching { UTTracker::class.java.getMethod("setProperties", MutableMap::class.java) }
                .isSuccess
        if (hookedReporter) {
            AppLogger.d("PrivacyDiag", "stage=ut_compat native_reporter=true")
            return
        }

        PrivacyDoubleListReporter.getInstance().setReporter(
            UtReporter(
                isReportingAllowed = ConsentStore::allowsReporting,
                sender = { payload ->
                    check(UTAnalytics.getInstance().isInit) { "UT is not initialized" }
                    val eventData =
                        UTOriginalCustomHitBuilder("Page_PrivacyCompliance", 19999, "doublelist", "1.1.3", "", mapOf("privacyInfo" to payload)).build()
                    checkNotNull(UTAnalytics.getInstance().getTracker("DoubleList")).send(eventData)
                },
                logger = { message ->
                    AppLogger.d("PrivacyDiag", message)
                },
            ),
        )
        AppLogger.d("PrivacyDiag", "stage=ut_compat installed=true reason=missing_UTTracker_setProperties")
    }
}
