package app.profile2

import android.content.Context
import app.download.ProfileState
import app.update.AppUpdateManager
import dialog.ToastController
import kotlinx.coroutines.CoroutineScope

/**
 * State holder of the signed-in (and guest) shell, made by rememberAuthenticatedAppState. It
 * lives as long as its composition scope; the application context outlives the activity.
 */
class AppShell(
    val scope: CoroutineScope,
    val context: Context,
    val appUpdateManager: AppUpdateManager,
    val toastController: ToastController,
    val debugMode: Boolean,
) {
    /** The Mine page's profile, tabs and song lists. */
    val userStore: ProfileState = ProfileState.create(context)

    fun getUserStore(): ProfileState = userStore

    fun showToast(message: String) {
        toastController.show(message)
    }

    fun toast(message: String) {
        toastController.show(message = message)
    }

    fun getStringResource(resId: Int, vararg args: Any): String =
        if (args.isEmpty()) context.getString(resId) else context.getString(resId, *args)
}
