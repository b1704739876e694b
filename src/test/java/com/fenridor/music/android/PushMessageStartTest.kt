package com.fenridor.music.android

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import app.AppServices
import com.taobao.agoo.TaobaoRegister
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A push message handed to the Agoo stand-in reaches the app's Agoo service (J06): with the app in
 * the background it posts a notification whose tap opens the app at the song it links (J68); with
 * the app in the foreground the same message shows the top banner instead, and its tap opens the
 * link too (J69).
 */
@RunWith(RobolectricTestRunner::class)
class PushMessageStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    private fun message(title: String, songId: String) =
        """{"title":"$title","text":"Listen now","exts":{"url":"happyshrimp://page?target=player&id=$songId"}}"""

    @Test
    fun backgroundPushIsNotifiedAndForegroundPushShowsTheBanner() {
        val songs = mapOf(
            driver.server.addSong("Second Light", "Ada Lane") to "Second Light",
            driver.server.addSong("Morning Tide", "Cy Moss") to "Morning Tide",
            driver.server.addSong("Harbour Morning", "Ben Ross") to "Harbour Morning",
        )
        shadowOf(driver.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        driver.startAsGuest()
        val player = AppServices.instance.playbackController.queueState
        val playing = driver.await("playback") { player.value.currentTrack?.takeIf { player.value.isPlaying } }
        // Each message links a song other than the one playing.
        val (first, firstTitle) = songs.entries.first { it.key != playing.trackId }
        val (second, secondTitle) = songs.entries.first { it.key != playing.trackId && it.key != first }

        // In the background: a notification, whose tap opens the song it links.
        driver.controller.pause().stop()
        TaobaoRegister.deliverMessage(driver.app, "m-1", message("New from Ada Lane", first))
        driver.runAgooService()
        val notifications = shadowOf(driver.app.getSystemService(NotificationManager::class.java))
        val posted = driver.await("notification") {
            notifications.allNotifications.firstOrNull { it.extras.getString(Notification.EXTRA_TITLE) == "New from Ada Lane" }
        }
        driver.controller.restart()
        driver.openInRunningApp(shadowOf(posted.contentIntent).savedIntent)
        driver.controller.resume()
        driver.await("linked song") { player.value.currentTrack?.takeIf { it.trackId == first } }
        driver.awaitText(firstTitle)
        // The banner host collects from the frames after the resume.
        driver.idle(500)

        // In the foreground: the banner instead, whose tap opens its song.
        val before = notifications.allNotifications.size
        TaobaoRegister.deliverMessage(driver.app, "m-2", message("New from Cy Moss", second))
        driver.runAgooService()
        driver.awaitText("New from Cy Moss")
        assertEquals(before, notifications.allNotifications.size)
        driver.click("New from Cy Moss")
        driver.openInRunningApp(shadowOf(driver.app).nextStartedActivity)
        driver.await("linked song") { player.value.currentTrack?.takeIf { it.trackId == second } }
        assertTrue(driver.texts().toString(), secondTitle in driver.textsIn(driver.awaitTag("player_mini_bar")).joinToString())
    }
}
