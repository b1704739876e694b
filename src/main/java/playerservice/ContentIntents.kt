package playerservice

import android.content.Context
import android.content.Intent

/**
 * Intents that bring the app to the front from the playback session (notification, lock screen).
 */
object ContentIntents {
    /**
     * The app's launcher entry, reused if it is already on top.
     */
    fun create(context: Context): Intent {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        return intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
    }
}
