/*
 * Wraps the AES SDK in calls that never throw, for initialization, event sending and user config,
 * and reads common identity params from the telemetry reporter. Each AES call sits in a try/catch
 * on Throwable that only logs, so analytics failures never reach callers. The other methods call
 * AES without checking whether initialize succeeded.
 */
package app.analytics

import android.app.Activity
import android.app.Application
import android.util.Log

import com.alibaba.aes.AES

import app.analytics2.TelemetryHub

object AemAnalytics {

    fun initialize(application: Application, pid: String, userType: String, env: String, context: Activity?) {
        // A blank pid skips AES.init entirely.
        if (pid.isBlank()) {
            Log.w("AemAnalytics", "initializeAndroidAem: pid blank, skip")
            return
        }
        try {
            val config = HashMap<String, String>()
            config["pid"] = pid
            config["user_type"] = userType
            config["env"] = env
            AES.init(application, config)
            // Switches to the given Activity only when AES reports no current page name, either
            // null or empty.
            if (context != null) {
                val currentPage = AES.getCurrentPageName()
                if (currentPage.isNullOrEmpty()) {
                    AES.switchPage(context)  // 恢复页面上下文
                    Log.d("AemAnalytics", "initializeAndroidAem: restored initial page context")
                }
            }
            Log.i("AemAnalytics", "initializeAndroidAem: success, pid=$pid, user_type=$userType, env=$env")
        } catch (t: Throwable) {
            Log.e("AemAnalytics", "initializeAndroidAem: failed", t)
        }
    }

    fun trackEvent(eventId: String, eventType: String, params: Map<String, String>) {
        try {
            // Empty params use the two-argument overload. Otherwise the map is copied into a
            // HashMap before sending.
            if (params.isEmpty()) {
                AES.sendEvent(eventId, eventType)
            } else {
                AES.sendEvent(eventId, eventType, HashMap(params))
            }
            Log.d("AemAnalytics", "trackAemEvent: $eventId / $eventType / params=$params")
        } catch (t: Throwable) {
            Log.w("AemAnalytics", "trackAemEvent: failed, eventId=$eventId", t)
        }
    }

    fun updateUser(uid: String?, username: String?) {
        try {
            val config = HashMap<String, String>()
            // Null values are sent as empty strings rather than left out. The log reports
            // loggedIn=false for a null or blank uid.
            config["uid"] = uid ?: ""
            config["username"] = username ?: ""
            AES.setConfig(config)
            Log.d("AemAnalytics", "updateAemUser: loggedIn=${!uid.isNullOrBlank()}")
        } catch (t: Throwable) {
            Log.w("AemAnalytics", "updateAemUser: failed", t)
        }
    }

    fun getCommonParams(): Map<String, String> {
        // Falls back to an empty map when the reporter is not a TelemetryReporter or its identity
        // is null.
        return (TelemetryHub.getReporter() as? TelemetryReporter)?.getIdentity()
            ?: emptyMap()
    }
}
