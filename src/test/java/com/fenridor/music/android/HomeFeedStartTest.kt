package com.fenridor.music.android

import android.os.SystemClock
import app.AppServices
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Home's feed pager shows and plays the first recommended song; a finger swipe up settles on the
 * next, which the player then plays (J21).
 */
@RunWith(RobolectricTestRunner::class)
class HomeFeedStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun swipingUpPlaysTheNextSong() {
        driver.server.addSong("Second Light", "Ada Lane")
        driver.server.addSong("Harbour Morning", "Ben Ross")
        driver.server.addSong("Third Wave", "Cy Dunn")
        driver.startAsGuest()
        val player = AppServices.instance.playbackController.queueState
        // The feed's songs, in its order, are the home-feed queue; its first plays and is shown.
        val feed = driver.await("feed playing") { player.value.takeIf { it.isPlaying && it.queue.size == 3 } }.queue.map { it.track }
        assertEquals(feed[0].trackId, player.value.currentTrack?.trackId)
        fun pager() = driver.textsIn(driver.awaitTag("home_recommendation_pager"))
        assertTrue(pager().toString(), feed[0].title in pager())

        val swiped = SystemClock.uptimeMillis()
        driver.swipe(0.5f, 0.7f, 0.5f, 0.3f)
        assertTrue(pager().toString(), feed[1].title in pager() && feed[0].title !in pager())
        driver.await("second song playing") { player.value.currentTrack?.takeIf { it.trackId == feed[1].trackId && player.value.isPlaying } }
        // Long before the first song (a ten-minute tone) could have ended and moved the player on.
        assertTrue(SystemClock.uptimeMillis() - swiped < 300_000)
    }
}
