package hooks

import android.app.Activity
import app.billing.BillingServiceHolder

/**
 * Hands the current activity to the services that need one to start their own screens. The
 * billing provider holds it weakly, so this runs again on every resume.
 */
fun attachActivityHooks(activity: Activity) {
    BillingServiceHolder.impl.bindActivity(activity)
}
