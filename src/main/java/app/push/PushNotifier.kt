/*
 * Posts a system notification for each push body that parses, and a tap opens LaunchEntryActivity.
 * onPushReceived parses the body, records delivery telemetry and then calls showNotification. That
 * method checks permission, ensures the channel, and builds a tap intent carrying the push extras
 * that the opening side reads back through parseOpenTelemetry. Delivery is recorded before the
 * permission check, so a message can count as received without being shown.
 */
package app.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.resources.DrawableIds
import app.resources.ResourceIds
import com.fenridor.music.android.LaunchEntryActivity

/**
 * 推送通知展示
 *
 * 根据 PushMessage 展示系统通知。
 */
internal object PushNotifier {
    private const val TAG = "PushNotifier"

    /**
     * 确保推送通知渠道存在
     *
     * @param context 应用 Context
     */
    private fun ensureChannel(context: Context) {
        // Channels exist only from API 26; below that the builder's channel id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            val channelId = "push_default"
            // An existing channel is left as is, so later changes to its name or importance here
            // do not affect installs where it already exists.
            if (manager.getNotificationChannel(channelId) == null) {
                val channel = NotificationChannel(
                    channelId,
                    context.getString(ResourceIds.pushChannelName),
                    NotificationManager.IMPORTANCE_HIGH
                )
                manager.createNotificationChannel(channel)
            }
        }
    }

    /**
     * 展示通知
     *
     * @param context 应用 Context
     * @param message 推送消息
     */
    private fun showNotification(context: Context, message: PushMessage) {
        val appContext = context.applicationContext
        // Either the app's own permission check or the system notification switch is enough to
        // skip posting.
        if (!NotificationPermission.isPermissionGranted(appContext) ||
            !NotificationManagerCompat.from(appContext).areNotificationsEnabled()
        ) {
            Log.w(TAG, "show: notifications disabled, skip, ${message.buildDiagnostics()}")
            return
        }
        ensureChannel(appContext)

        val channelId = "push_default"
        // The same messageId always gives the same id, so a repeat push replaces the earlier
        // notification; with no id, the current time truncated to an int is used.
        val notificationId = message.messageId?.hashCode() ?: System.currentTimeMillis().toInt()

        val intent = Intent(appContext, LaunchEntryActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            message.deeplink?.let { data = Uri.parse(it) }
            putExtra("com.fenridor.music.extra.IN_APP_ROUTE", true)
            // deeplinkValid is true only when the parser kept a deeplink with the expected scheme.
            putPushExtras("accs_system", message, deeplinkValid = message.deeplink != null)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }

        // notificationId doubles as the request code, so distinct messages get distinct
        // PendingIntents, while FLAG_UPDATE_CURRENT refreshes the extras for a repeated id.
        val pendingIntent = PendingIntent.getActivity(
            appContext,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(appContext, channelId)
            .setSmallIcon(DrawableIds.pushSmallIcon)
            .setContentTitle(message.title)
            .setContentText(message.text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message.text))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        // Any failure while posting is logged and not rethrown, so the push handler itself does
        // not fail.
        try {
            NotificationManagerCompat.from(appContext).notify(notificationId, notification)
            Log.i(TAG, "show: notification posted, ${message.buildDiagnostics()}")
        } catch (e: Throwable) {
            Log.e(TAG, "show: notify failed, ${message.buildDiagnostics()}", e)
        }
    }

    /** 将原始消息解析为通知并展示 */
    fun onPushReceived(context: Context, messageId: String?, body: String?) {
        // A body that fails to parse is dropped with no telemetry and no notification.
        val message = PushMessageParser.parse(context, messageId, body) ?: return
        message.recordDelivery("background")
        showNotification(context, message)
    }
}
