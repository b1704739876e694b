package startup

import android.app.Activity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

/**
 * Takes over the system splash screen for an activity. Must run before super.onCreate, as
 * installSplashScreen requires; the launch splash itself is drawn in Compose afterwards.
 */
object SplashScreenController {
    fun attach(activity: Activity) {
        activity.installSplashScreen()
    }
}
