/*
 * Ties a SplashPlayer's lifetime to a ViewModel owner: the Factory creates the player when the
 * owner is created, and onCleared closes it.
 */
package app.splash

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.log.AppLogger

internal class LaunchSplashViewModel(
    val controller: SplashPlayer,
) : ViewModel() {
    override fun onCleared() {
        AppLogger.info(TAG, "stage=owner_cleared")
        controller.close()
    }

    private companion object {
        const val TAG = "LaunchSplash"
    }

    class Factory(
        private val createController: () -> SplashPlayer,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            AppLogger.info(TAG, "stage=owner_created")
            // The factory builds only LaunchSplashViewModel; any other class fails this check with
            // an IllegalArgumentException.
            require(modelClass == LaunchSplashViewModel::class.java)
            return LaunchSplashViewModel(createController()) as T
        }
    }
}
