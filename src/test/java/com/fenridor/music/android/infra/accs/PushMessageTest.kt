package com.fenridor.music.android.infra.accs

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import com.taobao.agoo.TaobaoRegister
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The Agoo message path's refusals (the from-start path is PushMessageStartTest): a body that is
 * not JSON is dropped, and without the notification permission a message posts nothing.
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
    fun unusableMessagesAndMissingPermissionPostNothing() {
        TaobaoRegister.deliverMessage(app, "m-1", body)
        runAgooService()
        assertTrue(notifications().isEmpty())

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        TaobaoRegister.deliverMessage(app, "m-2", "not json")
        runAgooService()
        assertTrue(notifications().isEmpty())

        TaobaoRegister.deliverMessage(app, "m-3", body)
        runAgooService()
        assertEquals("新歌上线", notifications().single().extras.getString(Notification.EXTRA_TITLE))
    }
}
