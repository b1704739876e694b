/*
 * Handles Agoo push events. onMessage reads the "id" and "body" extras and hands them to
 * ForegroundPushBridge, while errors, registration and unregistration are logged and forwarded to
 * PushEventHandler. Device tokens pass through PushIdFormatter only for the log line.
 */
package com.fenridor.music.android.infra.accs

import android.content.Context
import android.content.Intent
import android.util.Log
import accs.init.PushEventHandler
import accs.init.PushIdFormatter
import app.push.ForegroundPushBridge
import com.taobao.agoo.TaobaoBaseIntentService

class HappyShrimpAgooService : TaobaoBaseIntentService() {
    override fun onMessage(context: Context?, intent: Intent?) {
        val dataId = intent?.getStringExtra("id")
        val body = intent?.getStringExtra("body")
        // Only the body's length is logged, which is 0 when the intent or the extra is missing.
        Log.d("HappyShrimpAgooService", "onMessage: received, payloadSize=${body?.length ?: 0}")
        // With a null context the message is logged but never dispatched.
        if (context != null) {
            ForegroundPushBridge.dispatch(
                context = context,
                messageId = dataId,
                body = body,
            )
        }
    }

    override fun onError(context: Context?, errorId: String?) {
        Log.e("HappyShrimpAgooService", "onError: errorId=$errorId")
        PushEventHandler.onServiceError(errorId)
    }

    override fun onRegistered(context: Context?, deviceToken: String?) {
        Log.d("HappyShrimpAgooService", "onRegistered: registrationId=${PushIdFormatter.format(deviceToken)}")
        // The handler gets the raw token; only the log shows the formatted form.
        PushEventHandler.onServiceRegistered(deviceToken)
    }

    override fun onUnregistered(context: Context?, deviceToken: String?) {
        Log.d("HappyShrimpAgooService", "onUnregistered: registrationId=${PushIdFormatter.format(deviceToken)}")
        // Unregistration follows the same pattern, with a formatted log line and the raw token
        // passed on.
        PushEventHandler.onServiceUnregistered(deviceToken)
    }
}
