/*
 * Gathers device and app conditions as strings for telemetry extras, and exposes each probe
 * separately for callers that need one value. Each probe catches its own errors and returns a
 * fallback (0, -1, false, unknown or cellular), so collectDeviceContext normally fills every key.
 * Its outer catch keeps whatever entries were written before a failure. Memory, battery and
 * network readings come from system services looked up on each call.
 */
package app.perf

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.content.ContextCompat
import app.device2.DeviceInfo

object PerfContext {

    fun collectDeviceContext(context: Context): Map<String, String> {
        val result = mutableMapOf<String, String>()
        try {

            result["free_memory_pct"] = freeMemoryPercent(context).toString()
            result["battery_pct"] = batteryPercent(context).toString()
            result["is_charging"] = isCharging(context).toString()
            result["network_type"] = networkType(context)
            result["cpu_cores"] = Runtime.getRuntime().availableProcessors().toString()
            result["is_low_memory_device"] = isLowRamDevice(context).toString()
            result["os_version"] = Build.VERSION.SDK_INT.toString()
            result["device_brand"] = DeviceInfo.getManufacturer()
            result["device_model"] = DeviceInfo.getModel()
            // Version, flavor and platform are fixed strings, not read from the package.
            result["app_version"] = "0.2.15"
            result["flavor"] = "mainland"
            result["platform"] = "android"

        } catch (e: Throwable) {
            Log.w("PerfContext", "collect: partial failure", e)
        }
        return result
    }

    /**
     * Returns 0 when the ActivityManager is unavailable or the query throws.
     */
    fun freeMemoryPercent(context: Context): Int {
        return try {
            val am = ContextCompat.getSystemService(context, ActivityManager::class.java) ?: return 0
            val mi = ActivityManager.MemoryInfo()
            am.getMemoryInfo(mi)
            val totalMemory = mi.totalMem.toDouble()
            ((mi.availMem.toDouble() / totalMemory) * 100).toInt().coerceIn(0, 100)
        } catch (_: Throwable) {
            0
        }
    }

    fun batteryPercent(context: Context): Int {
        return try {
            // -1 signals no BatteryManager or a failed read.
            val bm = ContextCompat.getSystemService(context, BatteryManager::class.java) ?: return -1
            bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        } catch (_: Throwable) {
            -1
        }
    }

    fun isCharging(context: Context): Boolean {
        return try {
            // A null receiver with ACTION_BATTERY_CHANGED returns the last sticky battery
            // broadcast without registering anything. A FULL status counts as charging.
            val status = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                ?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                ?: return false
            status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL
        } catch (_: Throwable) {
            false
        }
    }

    fun isLowRamDevice(context: Context): Boolean {
        return try {
            // A null service or an error reads as not low-RAM.
            ContextCompat.getSystemService(context, ActivityManager::class.java)
                ?.isLowRamDevice
                ?: false
        } catch (_: Throwable) {
            false
        }
    }

    fun networkType(context: Context): String {
        return try {
            // No ConnectivityManager or an error gives unknown, while no active network or no
            // capabilities gives offline.
            val cm = ContextCompat.getSystemService(context, ConnectivityManager::class.java)
                ?: return "unknown"
            val active = cm.activeNetwork ?: return "offline"
            val capabilities = cm.getNetworkCapabilities(active) ?: return "offline"
            when {
                // Wi-Fi is tested first, so a network with both Wi-Fi and cellular transports
                // reports wifi.
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ->
                    detectNetworkGeneration(context)
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "other"
            }
        } catch (_: Throwable) {
            "unknown"
        }
    }

    // Needs READ_PHONE_STATE; falls back to "cellular" otherwise.
    @Suppress("DEPRECATION")
    private fun detectNetworkGeneration(context: Context): String {
        return try {
            // Below Android Q the generation is not read, and the result is cellular.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                    ?: return "cellular"
                val granted = ContextCompat.checkSelfPermission(
                    context, android.Manifest.permission.READ_PHONE_STATE
                ) == PackageManager.PERMISSION_GRANTED
                if (!granted) return "cellular"

                // The raw type comes from DeviceInfo.getNetworkType. HSPAP is grouped with 3g, and
                // unlisted types, including unknown, fall to cellular.
                return when (DeviceInfo.getNetworkType(tm)) {
                    TelephonyManager.NETWORK_TYPE_GPRS,
                    TelephonyManager.NETWORK_TYPE_EDGE -> "2g"
                    TelephonyManager.NETWORK_TYPE_UMTS,
                    TelephonyManager.NETWORK_TYPE_HSDPA,
                    TelephonyManager.NETWORK_TYPE_HSUPA -> "3g"
                    TelephonyManager.NETWORK_TYPE_LTE -> "4g"
                    TelephonyManager.NETWORK_TYPE_HSPAP -> "3g"
                    TelephonyManager.NETWORK_TYPE_NR -> "5g"
                    else -> "cellular"
                }
            }
            "cellular"
        } catch (_: Throwable) {
            "cellular"
        }
    }
}
