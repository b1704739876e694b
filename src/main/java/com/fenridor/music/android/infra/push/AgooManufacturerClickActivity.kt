/*
 * Turns a click on a vendor-channel push into a launch of LaunchEntryActivity. Each intent cancels
 * the previous job and bumps requestId. A coroutine then checks consent, waits for AccsInitializer
 * and hands the intent to a BaseNotifyClick, whose onMessage callback opens the entry screen
 * unless a newer intent has arrived. A failed consent or readiness check opens the entry screen
 * with no push data, and every route ends by finishing this activity.
 */
package com.fenridor.music.android.infra.push

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.fenridor.music.android.LaunchEntryActivity
import com.taobao.agoo.BaseNotifyClick
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import accs.init.AccsInitializer
import app.device2.ConsentStore
import app.push.PushIntentHelper
import app.push.PushMessageParser

class AgooManufacturerClickActivity : ComponentActivity() {
    /**
     * This counter of scheduled routes is compared against the captured value in each callback to
     * spot stale work.
     */
    private var requestId: Int = 0
    private var job: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        scheduleRoute(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent() matched to the latest click.
        setIntent(intent)
        scheduleRoute(intent)
    }

    private fun scheduleRoute(intent: Intent?) {
        // Cancelling first stops an older route that is still awaiting readiness from launching
        // after this one.
        job?.cancel()
        val localRequestId = ++requestId

        job = lifecycleScope.launch {
            if (!ConsentStore.allowsReporting()) {
                openLaunchEntry(intent = null)
                return@launch
            }

            // This call suspends until initialization reports; false sends the user in without the
            // message.
            val ready = AccsInitializer.awaitReady()
            if (!ready) {
                openLaunchEntry(intent = null)
                return@launch
            }

            object : BaseNotifyClick() {
                override fun onMessage(intent: Intent?) {
                    // The callback relaunches in lifecycleScope so it runs on the main thread and
                    // is dropped if the activity is destroyed. For example, after two clicks the
                    // first callback holds 1 while requestId is 2, so it returns.
                    lifecycleScope.launch {
                        // Ignore callbacks that belong to an earlier intent.
                        if (localRequestId != requestId || isFinishing) {
                            return@launch
                        }
                        openLaunchEntry(intent = intent)
                    }
                }
            }.onCreate(this@AgooManufacturerClickActivity, intent)
        }
    }

    private fun openLaunchEntry(intent: Intent?) {
        // With a null intent, both values are null, and the parser's result decides whether any
        // deep link exists.
        val messageId = intent?.getStringExtra("id")
        val body = intent?.getStringExtra("body")
        val message = PushMessageParser.parse(
            context = this,
            messageId = messageId,
            body = body,
        )
        // With no parsed message or deep link, the intent keeps ACTION_VIEW but carries no data
        // URI.
        val deepLink = message?.buildDeeplink()
        val launchIntent = Intent(this, LaunchEntryActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            if (deepLink != null) {
                data = Uri.parse(deepLink)
            }
            putExtra("com.fenridor.music.extra.IN_APP_ROUTE", true)
            // deeplinkValid records whether a URI was attached, and source marks the vendor path.
            PushIntentHelper.putPushExtras(
                intent = this,
                source = "manufacturer",
                message = message,
                messageId = messageId,
                deeplinkValid = deepLink != null,
            )
            // CLEAR_TOP removes any activities above an existing LaunchEntryActivity instead of
            // stacking another one on top.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        startActivity(launchIntent, Bundle.EMPTY)
        // Finishing right after the start keeps this pass-through screen out of the back stack.
        finish()
    }
}
