/*
 * Drives the transport controls and watches the app's shared queueState. The mini bar toggle
 * pauses and resumes, while next and previous on the now-playing page move through the feed's
 * queue. The shadowed NotificationManager is polled for a notification titled with the current
 * song. Each step waits for queueState to show the change rather than asserting at once.
 */
package com.fenridor.music.android

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import app.AppServices
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Play/pause on the mini player, previous and next on the now-playing page drive the Media3
 * player, and MusicService's media notification shows the song playing (J26, J08).
 */
@RunWith(RobolectricTestRunner::class)
class PlaybackStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun transportControlsDriveThePlayerAndTheNotificationFollows() {
        driver.server.addSong("Second Light", "Ada Lane")
        driver.server.addSong("Harbour Morning", "Ben Ross")
        driver.startAsGuest()
        val player = AppServices.instance.playbackController.queueState
        val notifications = shadowOf(driver.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // This retries over every posted notification until one has an EXTRA_TITLE equal to the
        // title.
        fun notified(title: String) = driver.await("notification of $title") {
            notifications.allNotifications.firstOrNull { it.extras.getString(Notification.EXTRA_TITLE) == title }
        }
        // The feed's first song plays; the other is next in its queue.
        val first = driver.await("playback") { player.value.currentTrack?.takeIf { player.value.isPlaying } }.title
        // With two songs, the other is the one not played first. If "Second Light" plays first,
        // next must reach "Harbour Morning".
        val other = if (first == "Harbour Morning") "Second Light" else "Harbour Morning"
        notified(first)

        driver.clickTag("player_mini_bar_toggle")
        driver.await("pause") { player.value.isPlaying.takeIf { !it } }
        driver.clickTag("player_mini_bar_toggle")
        driver.await("play") { player.value.isPlaying.takeIf { it } }

        driver.clickTag("player_mini_bar_open")
        driver.clickTag("song_detail_next")
        driver.await("next song") { player.value.currentTrack?.takeIf { it.title == other } }
        notified(other)
        driver.clickTag("song_detail_previous")
        // Previous must return to the first song, not merely change the track.
        driver.await("previous song") { player.value.currentTrack?.takeIf { it.title == first } }
    }
}
