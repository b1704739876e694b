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
        val second = driver.server.addSong("Second Light", "Ada Lane")
        driver.server.addSong("Harbour Morning", "Ben Ross")
        driver.launch(Intent(Intent.ACTION_VIEW, Uri.parse("happyshrimp://tab?target=explore")))
        driver.click(driver.app.getString(R.string.agree_and_continue))
        driver.clickTag("auth_skip")
        driver.awaitTag("explore_feed")
        driver.click("Second Light")
        val player = AppServices.instance.playbackController.queueState
        driver.await("hit song playing") { player.value.currentTrack?.takeIf { it.trackId == second } }
    }
}
