/*
 * Caches one DeviceInfo built during initialize. Readers before that get an uncached placeholder
 * with an empty deviceId and appVersion, plus a warning on every read.
 */
package app.devicephone

import android.content.Context
import android.util.Log
import app.device.DeviceIdentity

/**
 * 设备信息缓存：[initialize] 时一次性采集 android_id、机型、系统版本与 appVersion，之后复用。
 */
object DeviceInfoProvider {

    @Volatile
    private var cachedInfo: DeviceInfo? = null

    /**
     * 幂等地预先填充 device info。
     */
    fun initialize(context: Context, appVersion: String) {
        // Double-checked locking on the @Volatile field. The first check skips the lock once the
        // value is set; the second stops two racing callers from both building it.
        if (cachedInfo != null) return
        synchronized(this) {
            if (cachedInfo != null) return
            cachedInfo = buildDeviceInfo(context.applicationContext, appVersion)
        }
    }

    /**
     * 取缓存的 device info。
     *
     * - 已 [initialize] → 直返
     * - 未初始化 → 返回 deviceId 与 appVersion 为空的指纹并打警告日志（不缓存）
     */
    fun getDeviceInfo(): DeviceInfo = cachedInfo ?: DeviceInfo(
        deviceId = "",
        deviceType = "android",
        deviceModel = DeviceIdentity.getModel().orEmpty(),
        osVersion = DeviceIdentity.getOsRelease().orEmpty(),
        appVersion = "",
    ).also {
        // Logged on every uncached read, because the placeholder is rebuilt each time.
        Log.w(
            /* tag = */ "DeviceInfoProvider",
            /* msg = */ "DeviceInfoProvider read before initializeAndroidDeviceInfoProvider; returning empty fingerprint",
        )
    }

    /** 主建造器。android_id 读取失败时用空串。 */
    private fun buildDeviceInfo(context: Context, appVersion: String): DeviceInfo {
        // Any exception or null result from the lookup becomes an empty deviceId, so
        // initialization does not fail.
        val androidId: String = runCatching {
            DeviceIdentity.getSecureString(context.contentResolver, "android_id").orEmpty()
        }.getOrDefault("")

        return DeviceInfo(
            deviceId = androidId,
            deviceType = "android",
            deviceModel = DeviceIdentity.getModel().orEmpty(),
            osVersion = DeviceIdentity.getOsRelease().orEmpty(),
            appVersion = appVersion,
        )
    }
}
