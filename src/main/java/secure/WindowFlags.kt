package secure

import android.app.Activity
import android.view.WindowManager

/**
 * Marks the activity's window secure, so its content stays out of screenshots, screen recordings
 * and the recents thumbnail. Runs on every resume.
 */
fun applyWindowFlags(activity: Activity) {
    activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
}
