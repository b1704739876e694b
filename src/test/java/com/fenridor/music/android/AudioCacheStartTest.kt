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
        val first = driver.server.addSong("Harbour Morning", "Ben Ross")
        driver.launch(Intent(Intent.ACTION_VIEW, Uri.parse("happyshrimp://page?target=settings")))
        driver.click(driver.app.getString(R.string.agree_and_continue))
        driver.signInOnCodeScreen("13800000030")
        driver.clickTag("settings_prefetch")
        driver.clickTag("settings_prefetch_sheet_wifi_only")
        assertEquals(DownloadPreference.WifiOnly, PrefetchPreferencesHolder.getPrefetchPreference())
        driver.clickTag("settings_back")

        val player = AppServices.instance.playbackController.queueState
        driver.await("first song cached") { MediaCacheProvider.isFullyCached(driver.app, first).takeIf { it } }
        val fetches = { driver.server.requests.count { it == "GET /media/audio/$first.wav" } }
        val fetchedOnce = fetches()
        driver.clickTag("player_mini_bar_queue")
        driver.click("Second Light")
        driver.await("second song") { player.value.currentTrack?.takeIf { it.title == "Second Light" } }
        driver.click("Harbour Morning")
        driver.await("first song again") { player.value.currentTrack?.takeIf { it.trackId == first && player.value.isPlaying } }
        driver.idle(1000)
        assertEquals(fetchedOnce, fetches())
    }
}
