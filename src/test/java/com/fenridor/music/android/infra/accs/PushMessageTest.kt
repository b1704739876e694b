package com.fenridor.music.android.infra.accs

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import app.push.ForegroundPushBridge
import app.push.PushMessage
import com.fenridor.music.android.LaunchEntryActivity
import com.fenridor.music.android.MainContentActivity
import com.taobao.agoo.TaobaoRegister
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A push message handed to the Agoo stand-in reaches the app's Agoo service: in the background it
 * becomes a notification that opens the launcher activity at the message's link; while the banner
 * host is in the foreground it goes to the in-app banner instead.
 */
@RunWith(RobolectricTestRunner::class)
class PushMessageTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val body = """{"title":"新歌上线","text":"快来听听","url":"happyshrimp://page/player?id=s1"}"""

    /** Runs the start command the stand-in sent, as Android would start the service. */
    private fun runAgooService() {
        val command = shadowOf(app).nextStartedService
        Robolectric.buildService(HappyShrimpAgooService::class.java, command).create().startCommand(0, 1)
    }

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun backgroundMessageIsNotifiedAndOpensTheAppAtItsLink() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        TaobaoRegister.deliverMessage(app, "m-1", body)
        runAgooService()

        val posted = notifications().single()
        assertEquals("新歌上线", posted.extras.getString(Notification.EXTRA_TITLE))
        // Tapping it starts the launcher activity, which forwards the link to MainContentActivity.
        val open = shadowOf(posted.contentIntent).savedIntent
        val launcher = Robolectric.buildActivity(LaunchEntryActivity::class.java, open).create().get()
        val forwarded = shadowOf(launcher).nextStartedActivity
        assertEquals(MainContentActivity::class.java.name, forwarded.component?.className)
        assertEquals("happyshrimp://page/player?id=s1", forwarded.dataString)
        assertTrue(launcher.isFinishing)
    }

    @Test
    fun foregroundMessageGoesToTheBannerAndUnusableMessagesToNeither() = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ForegroundPushBridge.register(app)
        var shown: PushMessage? = null
        val banner = launch(start = CoroutineStart.UNDISPATCHED) { shown = ForegroundPushBridge.events.first() }
        TaobaoRegister.deliverMessage(app, "m-2", body)
        runAgooService()
        banner.join()
        assertEquals("m-2", shown?.messageId)
        assertEquals("happyshrimp://page/player?id=s1", shown?.deeplink)
        assertTrue(notifications().isEmpty())

        // A body that is not JSON is dropped, in the foreground as in the background.
        ForegroundPushBridge.unregister()
        TaobaoRegister.deliverMessage(app, "m-3", "not json")
        runAgooService()
        assertTrue(notifications().isEmpty())
    }
}
