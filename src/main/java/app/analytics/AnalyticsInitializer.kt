/*
 * Configures the UT SDK's network hosts and application callbacks, optionally turns on its
 * real-time debug channel, and only then installs UtAnalyticsSink into AnalyticsBridgeInstaller.
 * Every step runs inside one runCatching. Any exception thrown before the install line skips the
 * install and is only logged. The utdid lookup has its own runCatching, so its failure cannot undo
 * an install that has already happened.
 */
package app.analytics

import android.app.Application
import android.util.Log
import app.analytics2.AnalyticsBridgeInstaller
import com.ut.device.UTDevice
import com.ut.mini.IUTApplication
import com.ut.mini.UTAnalytics
import com.ut.mini.core.sign.IUTRequestAuthentication
import com.ut.mini.core.sign.UTBaseRequestAuthentication
import com.ut.mini.crashhandler.IUTCrashCaughtListner
import com.ut.mini.internal.UTTeamWork

/**
 * 阿里 UT SDK 初始化，并把 [UtAnalyticsSink] 安装进 [AnalyticsBridgeInstaller]。
 * 初始化失败时只打日志，桥接保持原有的空实现。
 */
object AnalyticsInitializer {

    private const val TAG = "HappyShrimpAnalytics"

    /**
     * [isDebug] 控制：① SDK 详细 log；② 实时调试通道。
     */
    fun init(
        application: Application,
        appKey: String,
        appSecret: String,
        appVersion: String,
        channel: String,
        tnetHost: String,
        httpsHost: String,
        isDebug: Boolean,
    ) {
        runCatching {
            UTTeamWork.getInstance().setHostPort4Tnet(application, tnetHost, 443)
            UTTeamWork.getInstance().setHost4Https(application, httpsHost)

            // Each callback of this anonymous IUTApplication returns either a captured init
            // argument or a constant.
            UTAnalytics.getInstance().setAppApplicationInstance(application, object : IUTApplication {
                override fun getUTRequestAuthInstance(): IUTRequestAuthentication =
                    UTBaseRequestAuthentication(appKey, appSecret)
                override fun getUTAppVersion() = appVersion
                override fun getUTChannel() = channel
                override fun isUTLogEnable() = isDebug
                // Crash handling is reported as disabled, and no crash listener is supplied
                // (null).
                override fun isUTCrashHandlerDisable() = true
                override fun getUTCrashCraughtListener(): IUTCrashCaughtListner? = null
                override fun isAliyunOsSystem() = false
            })

            // The debug attributes are passed only when isDebug is true; otherwise no real-time
            // debug call is made.
            if (isDebug) {
                // 开启实时调试通道；键名是 SDK 约定的，必须严格匹配。
                val attrs = hashMapOf(
                    "debug_api_url" to "https://service-usertrack.alibaba-inc.com/upload_records_from_client",
                    "debug_key" to "YOUR_DEBUG_KEY",
                    "debug_sampling_option" to "true",
                )
                UTTeamWork.getInstance().turnOnRealTimeDebug(attrs)
                Log.i(TAG, "initializeAndroidAnalytics: realtime debug enabled")
            }
            // This line is reached only if every step above succeeded. An earlier throw jumps to
            // onFailure, and the bridge keeps whatever delegate it already had.
            AnalyticsBridgeInstaller.install(UtAnalyticsSink)
            Log.i(TAG, "initializeAndroidAnalytics: success, appKey=$appKey, host=$tnetHost")
            // 把 utdid 打到日志里方便复制；读取失败不影响埋点本身
            runCatching {
                Log.i(TAG, "utdid=${UTDevice.getUtdid(application)}  ← 复制此值到验证页")
            }.onFailure {
                Log.w(TAG, "getUtdid failed (SDK 内部还未就绪？过几秒再试)", it)
            }
        }.onFailure {
            Log.e(TAG, "initializeAndroidAnalytics: failed; bridge stays on NoOp delegate", it)
        }
    }
}
