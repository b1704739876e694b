package com.fenridor.music.android

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import com.taobao.agoo.TaobaoRegister
import com.taobao.orange.OrangeConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A generation-completed push: in the background its notification takes the copy remote config
 * gives (the song's name filled in) and the app's own text (J68); in the foreground it shows the
 * completion banner, whose tap opens Mine, the link such a push defaults to (J69).
 */
@RunWith(RobolectricTestRunner::class)
class GenerationPushStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    private fun completed(songName: String) =
        """{"bizType":"music_generation_completed","generationId":"gen-1","songName":"$songName"}"""

    @Test
    fun completedGenerationIsNotifiedWithItsCopyAndBannerOpensMine() {
        shadowOf(driver.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        OrangeConfig.getInstance().setConfig("happyMusicAndroid", "notification_generation_complete", """{"title":"${'$'}{songName} is ready"}""")
        driver.startSignedIn("13800000069")
        driver.awaitTag("bottom_nav_me")

        driver.controller.pause().stop()
        TaobaoRegister.deliverMessage(driver.app, "g-1", completed("Night Drive"))
        driver.runAgooService()
        val notifications = shadowOf(driver.app.getSystemService(NotificationManager::class.java))
        val posted = driver.await("notification") {
            notifications.allNotifications.firstOrNull { it.extras.getString(Notification.EXTRA_TITLE) == "Night Drive is ready" }
        }
        assertEquals(driver.app.getString(R.string.generation_complete_text, "Night Drive"), posted.extras.getString(Notification.EXTRA_TEXT))

        driver.controller.restart().resume()
        // The banner host collects from the frames after the resume.
        driver.idle(500)
        TaobaoRegister.deliverMessage(driver.app, "g-2", completed("Blue Hour"))
        driver.runAgooService()
        val banner = driver.textsIn(driver.awaitTag("generation_completion_banner"))
        assertTrue(banner.toString(), driver.app.getString(R.string.generation_completed_title) in banner)
        assertTrue(banner.toString(), driver.app.getString(R.string.generation_completed_action) in banner)
        assertFalse("User0069" in driver.texts())
        driver.clickTag("generation_completion_banner")
        driver.openInRunningApp(shadowOf(driver.app).nextStartedActivity)
        driver.awaitText("User0069")
    }
}
