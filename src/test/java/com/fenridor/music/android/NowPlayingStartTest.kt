/*
 * Plays the guest feed's song and opens the now-playing page from the mini bar. It checks that the
 * page shows the playing track's title and artist, that its cover was fetched by track id, and
 * that back removes the page.
 */
package com.fenridor.music.android

import app.AppServices
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The mini player opens the now-playing page of the song playing, with its cover (J24, J78). */
@RunWith(RobolectricTestRunner::class)
class NowPlayingStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun miniPlayerOpensTheNowPlayingPageOfThePlayingSong() {
        driver.server.addSong("Second Light", "Ada Lane")
        driver.server.addSong("Harbour Morning", "Ben Ross")
        driver.startAsGuest()
        val player = AppServices.instance.playbackController.queueState
        // Whichever added song the feed plays first is returned here, so the checks below use it
        // rather than a fixed title.
        val playing = driver.await("playback") { player.value.currentTrack?.takeIf { player.value.isPlaying } }
        driver.clickTag("player_mini_bar_open")
        val page = driver.textsIn(driver.awaitTag("song_detail_pager"))
        assertTrue(page.toString(), playing.title in page && playing.artist in page)
        // The cover path is built from the playing track's id.
        assertTrue(driver.server.requests.toString(), "GET /media/cover/${playing.trackId}.png" in driver.server.requests)
        driver.clickTag("song_detail_back")
        assertFalse("song_detail_pager" in driver.tags())
    }
}
