package app.push

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/** What the notification-permission effect does for a pending request. */
enum class NotificationPromptAction {
    None,
    ExplainSettings,
    RequestSystem,
}

/**
 * The POST_NOTIFICATIONS permission (API 33+) and the user's "never remind" choice, kept in the
 * app's preferences.
 */
object NotificationPermission {
    private const val PREFS = "push_notification_permission"
    private const val KEY_NEVER_REMIND = "never_remind"
    private const val KEY_REQUESTED = "system_requested"

    /** The last system result this process saw; null before any request. */
    @Volatile
    private var lastResult: Boolean? = null

    fun isPermissionGranted(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
    }

    fun setNeverRemind(context: Context, neverRemind: Boolean) {
        prefs(context).edit().putBoolean(KEY_NEVER_REMIND, neverRemind).apply()
    }

    fun onRequestResult(granted: Boolean) {
        lastResult = granted
    }

    /**
     * True when a pending rationale no longer applies: the permission is granted by now (for
     * example from the settings screen) or the user asked never to be reminded.
     */
    fun rationaleNoLongerApplies(context: Context): Boolean =
        isPermissionGranted(context) || prefs(context).getBoolean(KEY_NEVER_REMIND, false)

    /**
     * None when granted or muted; the system dialog when it may still be shown (never asked, or
     * the system offers a rationale); otherwise the explanation that leads to the settings.
     */
    fun resolvePrompt(activity: Activity): NotificationPromptAction {
        if (isPermissionGranted(activity)) return NotificationPromptAction.None
        val prefs = prefs(activity)
        if (prefs.getBoolean(KEY_NEVER_REMIND, false)) return NotificationPromptAction.None
        val requestedBefore = prefs.getBoolean(KEY_REQUESTED, false) || lastResult != null
        return if (!requestedBefore ||
            activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
        ) {
            prefs.edit().putBoolean(KEY_REQUESTED, true).apply()
            NotificationPromptAction.RequestSystem
        } else {
            NotificationPromptAction.ExplainSettings
        }
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
