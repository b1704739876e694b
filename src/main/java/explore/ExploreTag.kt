package explore

import android.app.Activity
import hooks.attachActivityHooks

/** Keeps the services that start their own screens pointed at the resumed activity. */
object ExploreTag {
    /**
     * Hands [activity] to those services, as MainContentActivity does on resume; the billing
     * provider holds it weakly, so this runs on every resume.
     */
    fun track(activity: Activity) {
        attachActivityHooks(activity)
    }
}
