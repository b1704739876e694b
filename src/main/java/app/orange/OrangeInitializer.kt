/*
 * Starts the Orange config SDK only once reporting consent exists. It first switches off
 * OrangeMonitor through reflection and sets the HTTP connection class. It then builds an OConfig
 * whose host depends on the pre-release flag, adds the channel candidates and initializes the
 * shared OrangeConfig instance. A forced refresh through RemoteConfig is posted to the main thread
 * 25 seconds later. Any exception during setup is logged and ends init with no retry.
 */
package app.orange

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.device2.ConsentStore
import app.log.AppLogger
import com.taobao.orange.GlobalOrange
import com.taobao.orange.OCandidate
import com.taobao.orange.OConfig
import com.taobao.orange.OrangeConfig
import com.taobao.orange.candidate.StringCompare
import com.taobao.orange.impl.HurlNetConnection
import com.taobao.orange.util.OrangeMonitor

object OrangeInitializer {

    /**
     * Writes false into the static field through reflection, hence the null receiver. A failure
     * here is only logged, so SDK setup still goes ahead.
     */
    private fun disableOrangeMonitor() {
        try {
            // 先读取一次字段，使 OrangeMonitor 完成类初始化
            OrangeMonitor.mAppMonitorValid
            OrangeMonitor::class.java.getDeclaredField("mAppMonitorValid").apply {
                isAccessible = true
                setBoolean(null, false)
            }
            Log.i("OrangeInit", "OrangeMonitor disabled")
        } catch (t: Throwable) {
            Log.w("OrangeInit", "disableOrangeMonitor failed: ${t.message}")
        }
    }

    private fun scheduleRefresh() {
        RemoteConfig.refresh()
    }

    fun init(
        context: Context,
        appKey: String,
        appVersion: String,
        appSecret: String,
        isPreRelease: Boolean,
    ) {
        // 只在明确拿到“也允许上报”授权后才启动 orange SDK。
        if (!ConsentStore.allowsReporting()) return
        // pre-release 包走预发 dcHost,生产包走正式 dcHost。
        val dcHost = if (isPreRelease) {
            "orange-dc-pre.alibaba.com"
        } else {
            "orange-dc.alibaba.com"
        }
        Log.i("OrangeInit", "begin: appKey=$appKey, isDebug=$isPreRelease, dcHost=$dcHost")
        try {
            // Runs before the SDK is initialized, so the monitor flag is already off when
            // OrangeConfig starts.
            disableOrangeMonitor()
            GlobalOrange.netConnection = HurlNetConnection::class.java

            val mbConfig = OConfig.Builder()
                .setAppKey(appKey)
                .setAppVersion(appVersion)
                .setAppSecret(appSecret)
                .setEnv(0)
                .setDcHost(dcHost)
                .setIndexUpdateMode(1)
                .build()
            // Candidates from ChannelParams are added to the instance before its init call. Each
            // one is matched with StringCompare.
            OrangeConfig.getInstance().apply {
                // 渠道参数作为 Orange 的候选条件
                val channelParams = ChannelParams.buildChannelMap("36441035382014")
                for ((key, value) in channelParams) {
                    OCandidate(key, value, StringCompare()).also(::addCandidate)
                }
                init(context.applicationContext, mbConfig)
            }
            AppLogger.d(
                "OrangeInit",
                "strategy context: channel=36441035382014, app_ver=$appVersion",
            )
            Log.i("OrangeInit", "initialized: dcHost=$dcHost, secretLen=${appSecret.length}")

            // The delayed refresh is posted only if setup got this far without throwing.
            // RemoteConfig.refresh checks consent again when it fires.
            Handler(Looper.getMainLooper()).postDelayed({
                scheduleRefresh()
            }, 25_000)
        } catch (t: Throwable) {
            Log.e("OrangeInit", "init failed", t)
            return
        }
    }
}
