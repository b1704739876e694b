/*
 * Launches the app at Explore through a link, accepts consent and skips sign-in, then taps one hit
 * song by its title. It passes once the shared playback controller's current track is the tapped
 * song. The two-second idle lets the home feed start its own playback first, so the song chosen is
 * the one not already playing and the await cannot pass without the tap.
 */
package com.fenridor.music.android

import android.content.Intent
import android.net.Uri
import app.AppServices
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A hit song tapped on Explore plays (J22). */
@RunWith(RobolectricTestRunner::class)
class ExploreHitSongStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun tappedHitSongPlays() {
        val songs = mapOf(driver.server.addSong("Second Light", "Ada Lane") to "Second Light", driver.server.addSong("Harbour Morning", "Ben Ross") to "Harbour Morning")
        driver.launch(Intent(Intent.ACTION_VIEW, Uri.parse("happyshrimp://tab?target=explore")))
        driver.click(driver.app.getString(R.string.agree_and_continue))
        driver.clickTag("auth_skip")
        driver.awaitTag("explore_feed")
        // The tap picks the song the home feed is not playing.
        driver.idle(2000)
        val player = AppServices.instance.playbackController.queueState
        // With two distinct song ids, at least one key differs from the current track, so first
        // always finds a song.
        val (tapped, title) = songs.entries.first { it.key != player.value.currentTrack?.trackId }
        driver.click(title)
        driver.await("hit song playing") { player.value.currentTrack?.takeIf { it.trackId == tapped } }
    }
}
