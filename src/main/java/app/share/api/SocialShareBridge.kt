package app.share.api

import android.app.Activity
import android.content.Intent
import android.util.Log

/**
 * Forwards activity callbacks to the currently installed [ShareService]
 * when it also implements [ShareActivityListener].
 */
object SocialShareBridge {
    fun attachActivity(activity: Activity) {
        (SocialShareServiceHolder.service as? ShareActivityListener)?.attachActivity(activity)
    }

    fun detachActivity(activity: Activity) {
        (SocialShareServiceHolder.service as? ShareActivityListener)?.detachActivity(activity)
    }

    /**
     * Forwards an activity result to the installed share service.
     *
     * @return the service's answer, or `false` when no listening service is installed.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returns false both when no service is installed and when the installed service does not
        // implement ShareActivityListener.
        return (SocialShareServiceHolder.service as? ShareActivityListener)
            ?.handleActivityResult(requestCode, resultCode, data)
            ?: false
    }

    /** Installs [service] as the active implementation. */
    fun install(service: ShareService) {
        // The write goes to a volatile field, so other threads see the new service at once; the
        // old service is replaced without being told.
        SocialShareServiceHolder.service = service
        Log.i("DeltaSocialShare", "Social share bridge installed")
    }
}
