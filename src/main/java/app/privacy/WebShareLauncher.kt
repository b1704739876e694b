/*
 * Shows the system share chooser for web content and, when the content carries an activity
 * reporter, finds out which app the user picked. For that path it registers a non-exported
 * broadcast receiver under a random action and passes the chooser a PendingIntent's IntentSender,
 * so the system broadcasts the chosen component back. The receiver and PendingIntent live in two
 * fields, and clearPendingShare releases them together. share calls it first, so only one pending
 * share exists at a time. When the receiver sees a non-blank package, it clears that state and
 * reports "system".
 */
package app.privacy

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import app.share2.shareWithChooser
import java.util.UUID

class WebShareLauncher(context: Context) {
    private val appContext = context.applicationContext
    private var pendingIntent: PendingIntent? = null
    private var receiver: BroadcastReceiver? = null

    /**
     * Returns whether a chooser was launched. Without a reporter it shows a plain chooser with no
     * callback. Any RuntimeException while registering or creating the PendingIntent also falls
     * back to a plain chooser, after releasing whatever was already set up.
     */
    fun share(context: Context, content: WebShareContent, title: String): Boolean {
        clearPendingShare()
        val reporter = content.activityShare
            ?: return shareWithChooser(context, content.shareText, title)

        // 注册一次性广播接收器，以获知系统分享面板中选中的应用。
        val action = "${appContext.packageName}.WEB_SHARE_CHOSEN.${UUID.randomUUID()}"
        val callback = ChosenComponentReceiver(action, this, reporter)
        return try {
            ContextCompat.registerReceiver(
                appContext,
                callback,
                IntentFilter(action),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
            receiver = callback

            // FLAG_ONE_SHOT lets the sender fire once, and FLAG_CANCEL_CURRENT replaces any
            // earlier intent with request code 0. From S onward it must be mutable so the system
            // can fill in EXTRA_CHOSEN_COMPONENT.
            val flags = PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_CANCEL_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            val intent = PendingIntent.getBroadcast(
                appContext,
                0,
                Intent(action).setPackage(appContext.packageName),
                flags,
            )
            pendingIntent = intent

            val launched = shareWithChooser(
                context = context,
                text = content.shareText,
                chooserTitle = title,
                completionSender = intent.intentSender,
            )
            // If no chooser started, no broadcast will come, so the receiver is unregistered now
            // instead of staying registered.
            if (!launched) clearPendingShare()
            launched
        } catch (exception: RuntimeException) {
            clearPendingShare()
            shareWithChooser(context, content.shareText, title)
        }
    }

    /**
     * Both fields are nulled after release, so calling this again does nothing.
     */
    fun clearPendingShare() {
        pendingIntent?.cancel()
        pendingIntent = null
        receiver?.let(appContext::unregisterReceiver)
        receiver = null
    }

    private class ChosenComponentReceiver(
        private val action: String,
        private val launcher: WebShareLauncher,
        private val reporter: ActivityEventReporter,
    ) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Drops broadcasts for other actions, and drops them when a newer share has replaced
            // this receiver.
            if (intent.action != action || launcher.receiver !== this) return
            val component = IntentCompat.getParcelableExtra(
                intent,
                Intent.EXTRA_CHOSEN_COMPONENT,
                ComponentName::class.java,
            ) ?: return
            val packageName = component.packageName
            if (packageName.isNotBlank()) {
                launcher.clearPendingShare()
                reporter.report("system")
            }
        }
    }
}
