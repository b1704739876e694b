package app.billing

import android.app.Activity
import android.view.WindowManager
import secure.applyWindowFlags

/** Window flags of the app's activities outside MainContentActivity. */
object WindowFlags {
    /**
     * Applies the app's window flags again (the secure flag, as MainContentActivity does on
     * resume). Runs on every resume.
     */
    fun refresh(activity: Activity) {
        applyWindowFlags(activity)
    }

    /** Keeps the screen on while the activity's window is visible. */
    fun keepScreenOn(activity: Activity) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
