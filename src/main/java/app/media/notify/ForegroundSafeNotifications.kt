/*
 * Routes every notification update from the wrapped provider to the session's callback on the main
 * thread. createNotification passes the delegate a callback that sends each later update through
 * postNotificationUpdate, which calls the real callback and turns a refused foreground start into
 * a call to onStartDenied. handleCustomCommand is passed through unchanged.
 */
package app.media.notify

import android.app.ForegroundServiceStartNotAllowedException
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.CommandButton
import androidx.media3.session.MediaNotification
import androidx.media3.session.MediaSession
import com.google.common.collect.ImmutableList

/**
 * Wraps a [MediaNotification.Provider] and delivers its notification updates on the main thread.
 * On API 31+ an update rejected with [ForegroundServiceStartNotAllowedException] is dropped
 * and [onStartDenied] is called instead of rethrowing.
 */
@OptIn(UnstableApi::class)
class ForegroundSafeNotifications(
    private val delegate: MediaNotification.Provider,
    private val onStartDenied: () -> Unit,
) : MediaNotification.Provider {

    /**
     * Bound to the main looper, so posted runnables run on the main thread whichever thread called
     * postNotificationUpdate.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun handleCustomCommand(session: MediaSession, action: String, extras: Bundle): Boolean =
        delegate.handleCustomCommand(session, action, extras)

    /**
     * The notification returned here comes straight from the delegate; only the updates it sends
     * later to the lambda go through postNotificationUpdate.
     */
    override fun createNotification(
        mediaSession: MediaSession,
        mediaButtonPreferences: ImmutableList<CommandButton>,
        actionFactory: MediaNotification.ActionFactory,
        onNotificationChangedCallback: MediaNotification.Provider.Callback,
    ): MediaNotification = delegate.createNotification(mediaSession, mediaButtonPreferences, actionFactory) { notification ->
        val capturedNotification: MediaNotification = notification
        val capturedCallback: MediaNotification.Provider.Callback = onNotificationChangedCallback
        postNotificationUpdate(capturedNotification, capturedCallback)
    }

    fun postNotificationUpdate(
        notification: MediaNotification,
        onNotificationChangedCallback: MediaNotification.Provider.Callback,
    ) {
        val self = this
        val runnable = Runnable {
            try {
                onNotificationChangedCallback.onNotificationChanged(notification)
            } catch (e: IllegalStateException) {
                if (Build.VERSION.SDK_INT >= 31) {
                    // This exception type exists only from API 31, so the type check stays inside
                    // the SDK guard; it extends IllegalStateException, which is why that catch
                    // sees it.
                    val denied = e is ForegroundServiceStartNotAllowedException
                    if (denied) {
                        self.onStartDenied()
                        // Returning from the runnable drops the update, so the exception goes no
                        // further.
                        return@Runnable
                    }
                }
                // Any other IllegalStateException, and every one below API 31, is rethrown
                // unchanged.
                throw e
            }
        }
        // On the main thread the update runs at once, so a rethrown exception reaches the caller;
        // from other threads it is queued, and the exception then surfaces in the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run()
        } else {
            mainHandler.post(runnable)
        }
    }
}
