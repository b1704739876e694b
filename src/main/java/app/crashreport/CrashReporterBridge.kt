/*
 * Connects the app's crash-reporter delegate interface to MotuCrashReporter. initialize must run
 * first: it stores the user, configures and enables Motu, writes fixed header fields, and
 * registers a listener that adds those headers plus the current user to each caught crash. After
 * that, setUserInfo, reportException and addBreadcrumb write into Motu's native header info. The
 * volatile user fields are state shared between setUserInfo and the crash listener.
 */
package app.crashreport

import android.app.Application
import android.util.Log
import com.alibaba.motu.crashreporter.MotuCrashReporter
import com.alibaba.motu.crashreporter.ReporterConfigure
import java.util.concurrent.atomic.AtomicLong

internal const val CRASH_LOG_TAG = "ExampleAppCrash"
/** 阿里云 Motu 崩溃上报桥接;实现 [app.crash.CrashReporterDelegate] 并调用 [MotuCrashReporter]。 */
internal class CrashReporterBridge(
    private val application: Application,
    private val appKey: String,
) : app.crash.CrashReporterDelegate {

    /**
     * Volatile so that reads from other threads, such as the crash listener, see the latest value
     * written by setUserInfo.
     */
    @Volatile
    private var userId: String? = null
    @Volatile
    private var userNickname: String? = null
    /**
     * Gives each breadcrumb key an increasing suffix, so entries with the same category do not
     * overwrite each other. It starts at 0, so the first key ends in _1.
     */
    private val breadcrumbCounter = AtomicLong(0)

    /** 初始化：注册 Motu 崩溃捕获。 */
    fun initialize(
        appVersion: String,
        channel: String,
        userId: String? = null,
        userNickname: String? = null,
    ) {
        this.userId = userId
        this.userNickname = userNickname

        val configure = ReporterConfigure().apply {
            setEnableDebug(false)
            setEnableDumpSysLog(true)
            setEnableDumpRadioLog(true)
            setEnableDumpEventsLog(true)
            setEnableCatchANRException(true)
            setEnableANRMainThreadOnly(true)
            setEnableDumpAllThread(true)
            enableDeduplication = false
        }

        // 检测 native bridge(Houdini / ndk_translation),出现则关 native 捕获
        val maps = NativeBridgeDetector.readProcMaps()
        // A missing or unreadable maps file counts as safe, so native catching stays on when
        // /proc/self/maps cannot be read.
        val nativeCatchEnabled = NativeBridgeDetector.isNativeCatcherSafe(maps)
        if (!nativeCatchEnabled) {
            Log.w(CRASH_LOG_TAG, "Motu native catcher disabled under Android native bridge; Java/ANR reporting remains enabled")
        }
        // This must be set before the enable call below, because that call receives this configure
        // object.
        configure.enableCatchNativeException = nativeCatchEnabled

        // The second argument is appKey with "@android" appended; for example, "abc" becomes
        // "abc@android".
        MotuCrashReporter.getInstance().enable(
            application,
            appKey + "@android",
            appKey,
            appVersion,
            channel,
            userNickname,
            configure,
        )

        // 附加 header 信息
        val headerInfo = mapOf(
            "appGitSha" to "e6f14a5",
            "appBuildType" to "release",
            "appMarket" to "mainland",
            "appVersionCode" to "22",
            "appChannel" to channel,
        )
        // Only appChannel varies per call; the other header values are fixed strings.
        for ((key, value) in headerInfo) {
            MotuCrashReporter.getInstance().addNativeHeaderInfo(key, value)
        }
        applyUserInfo(userId, userNickname)

        // 每次捕获崩溃时附带 header 信息与最新的用户信息
        MotuCrashReporter.getInstance().setCrashCaughtListener { thread, throwable ->
            Log.d(CRASH_LOG_TAG, "[Motu] crashCaught: thread=$thread, throwable=${throwable.message}")
            // Copying keeps headerInfo unchanged. Reading this.userId and this.userNickname at
            // crash time means values set later through setUserInfo are reported, rather than the
            // ones passed to initialize.
            val crashInfo = headerInfo.toMutableMap()
            crashInfo["uid"] = this.userId ?: ""
            crashInfo["userNickname"] = this.userNickname ?: ""
            crashInfo
        }
    }
    /**
     * 将用户信息写入 Motu:`setUserNick` 以及 header 中的 `uid` / `userNickname`。
     */
    private fun applyUserInfo(uid: String?, nickname: String?) {
        val crashReporter = MotuCrashReporter.getInstance()
        // The nickname is trimmed, the uid is not, and null becomes "" for both.
        val nick = nickname?.trim().orEmpty()
        val id = uid.orEmpty()
        crashReporter.setUserNick(nick)
        crashReporter.addNativeHeaderInfo("uid", id)
        crashReporter.addNativeHeaderInfo("userNickname", nick)
    }

    /** 上报非致命异常。 */
    override fun reportException(throwable: Throwable, extraInfo: Map<String, String>) {
        try {
            // Each call overwrites the same two keys, so only the latest exception's message and
            // extras stay in the header.
            MotuCrashReporter.getInstance().addNativeHeaderInfo("lastException", throwable.message ?: "")
            MotuCrashReporter.getInstance().addNativeHeaderInfo("lastExceptionExtra", extraInfo.toString())
        } catch (e: Throwable) {
            Log.w(CRASH_LOG_TAG, "[Motu] reportException tagging failed", e)
        }
        Log.e(CRASH_LOG_TAG, "[Motu] reportException: extra=$extraInfo", throwable)
    }

    /** 设置用户标识，并同步到 Motu 的 user nick 与 header 信息。 */
    override fun setUserInfo(userId: String?, userNickname: String?) {
        // The fields are updated before the Motu calls, so the crash listener still reports the
        // new user even if applyUserInfo throws.
        this.userId = userId
        this.userNickname = userNickname
        try {
            applyUserInfo(userId, userNickname)
        } catch (e: Throwable) {
            Log.w(CRASH_LOG_TAG, "[Motu] setUserInfo failed", e)
        }
    }

    /** 添加面包屑日志 —— 以 bc_<category>_<序号> 为键写入 header 信息。 */
    override fun addBreadcrumb(message: String, category: String) {
        // The number is taken before the try, so a failed write still uses up its sequence number.
        val seq = breadcrumbCounter.incrementAndGet()
        try {
            MotuCrashReporter.getInstance().addNativeHeaderInfo(
                "bc_${category}_$seq",
                message,
            )
        } catch (e: Throwable) {
            Log.w(CRASH_LOG_TAG, "[Motu] addBreadcrumb failed", e)
        }
        Log.d(CRASH_LOG_TAG, "[Motu][$category] $message")
    }
}
