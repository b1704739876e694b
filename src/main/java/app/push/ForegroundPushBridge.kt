package app.push

import android.content.Context
import android.util.Log
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Hands push messages to the in-app banner while a screen hosting it is resumed, and to the system
 * notification otherwise.
 */
object ForegroundPushBridge {
    private const val TAG = "ForegroundPushBridge"

    private val _events = MutableSharedFlow<PushMessage>(extraBufferCapacity = 8)
    val events: SharedFlow<PushMessage> = _events.asSharedFlow()

    /** Set while the banner host is resumed; null otherwise. */
    @Volatile
    private var foregroundContext: Context? = null

    fun register(context: Context) {
        foregroundContext = context.applicationContext ?: context
    }

    fun unregister() {
        foregroundContext = null
    }

    /** Emits to the banner without suspending; false when the event could not be buffered. */
    fun emit(message: PushMessage): Boolean = _events.tryEmit(message)

    /** Shows the message as a banner when a host is in the foreground and its banner listens; false otherwise. */
    fun tryForegroundDeliver(message: PushMessage): Boolean {
        // A shared flow with no collector drops what it is sent, so a message before the banner listens goes on.
        if (foregroundContext == null || _events.subscriptionCount.value == 0) return false
        val delivered = emit(message)
        if (delivered) {
            message.recordDelivery("foreground")
        }
        return delivered
    }

    /** Entry for a message from the Agoo service: banner in the foreground, notification otherwise. */
    fun dispatch(context: Context, messageId: String?, body: String?) {
        val appContext = context.applicationContext ?: context
        val message = PushMessageParser.parse(appContext, messageId, body)
        if (message != null && tryForegroundDeliver(message)) {
            Log.d(TAG, "dispatch: delivered in foreground, ${message.buildDiagnostics()}")
            return
        }
        PushNotifier.onPushReceived(appContext, messageId, body)
    }
}
