/*
 * Checks through StartDriver that choosing Wi-Fi-only prefetch in settings is stored as
 * DownloadPreference.WifiOnly. It also checks that a fully cached track is not fetched again when
 * replayed. The test finds which of two served songs plays first and waits until
 * MediaCacheProvider reports it fully cached. It then counts GETs for that song's audio file,
 * switches to the other song and back, and requires the count unchanged.
 */
package com.fenridor.music.android

import android.content.Intent
import android.net.Uri
import app.AppServices
import app.mediacache.MediaCacheProvider
import app.playback2.DownloadPreference
import app.playback2.PrefetchPreferencesHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The prefetch setting is kept as chosen, and a song played once is played from the audio cache
 * the second time (J30).
 */
@RunWith(RobolectricTestRunner::class)
class AudioCacheStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun prefetchSettingIsKeptAndAReplayReadsTheCache() {
        driver.server.addSong("Second Light", "Ada Lane")
        driver.server.addSong("Harbour Morning", "Ben Ross")
        driver.launch(Intent(Intent.ACTION_VIEW, Uri.parse("happyshrimp://page?target=settings")))
        driver.click(driver.app.getString(R.string.agree_and_continue))
        driver.signInOnCodeScreen("13800000030")
        driver.clickTag("settings_prefetch")
        driver.clickTag("settings_prefetch_sheet_wifi_only")
        assertEquals(DownloadPreference.WifiOnly, PrefetchPreferencesHolder.getPrefetchPreference())
        driver.clickTag("settings_back")

        val player = AppServices.instance.playbackController.queueState
        // The feed's first song plays; the other is next in its queue.
        val first = driver.await("playback") { player.value.currentTrack }
        // The test does not fix which song plays first, so the other title is derived from
        // whichever started; with two songs only one choice remains.
        val other = if (first.title == "Harbour Morning") "Second Light" else "Harbour Morning"
        // The count is taken only after full caching, so every fetch made while the first play
        // filled the cache is already in fetchedOnce.
        driver.await("first song cached") { MediaCacheProvider.isFullyCached(driver.app, first.trackId).takeIf { it } }
        // A lambda, so each call recounts the request log as it is then.
        val fetches = { driver.server.requests.count { it == "GET /media/audio/${first.trackId}.wav" } }
        val fetchedOnce = fetches()
        driver.clickTag("player_mini_bar_queue")
        driver.click(other)
        driver.await("second song") { player.value.currentTrack?.takeIf { it.title == other } }
        driver.click(first.title)
        // Waiting for isPlaying as well as the track id makes sure the replay has started before
        // anything is counted.
        driver.await("first song again") { player.value.currentTrack?.takeIf { it.trackId == first.trackId && player.value.isPlaying } }
        // A further second of idle time lets any late fetch reach the server log before the
        // comparison.
        driver.idle(1000)
        assertEquals(fetchedOnce, fetches())
    }
}
