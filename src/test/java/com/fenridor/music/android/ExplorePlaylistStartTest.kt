package com.fenridor.music.android

import android.content.Intent
import android.net.Uri
import app.AppServices
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Explore shows the server's playlists and hit songs; a playlist's page lists its songs and "play
 * all" plays them from the first (J22, J23).
 */
@RunWith(RobolectricTestRunner::class)
class ExplorePlaylistStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun exploreShowsSectionsAndAPlaylistPlaysAll() {
        val second = driver.server.addSong("Second Light", "Ada Lane")
        val first = driver.server.addSong("Harbour Morning", "Ben Ross")
        driver.server.addSong("Third Wave", "Cy Dunn")
        driver.server.addPlaylist("Night Drive", listOf(second, first))
        driver.launch(Intent(Intent.ACTION_VIEW, Uri.parse("happyshrimp://tab?target=explore")))
        driver.click(driver.app.getString(R.string.agree_and_continue))
        driver.clickTag("auth_skip")
        // The hit songs are below the playlists: a swipe up brings them into view.
        driver.awaitText("Night Drive")
        driver.swipe(0.5f, 0.8f, 0.5f, 0.3f)
        val hits = driver.textsIn(driver.awaitTag("explore_feed"))
        assertTrue(hits.toString(), hits.containsAll(listOf("Third Wave", "Harbour Morning", "Second Light")))

        driver.click("Night Drive")
        driver.awaitTag("recommendation_playlist_screen")
        val rows = (0..1).map { driver.textsIn(driver.awaitTag("recommendation_playlist_song_$it")) }
        assertEquals(listOf("Second Light", "Harbour Morning"), rows.map { it.first { t -> t.isNotBlank() } })
        driver.clickTag("recommendation_playlist_play_all")
        val player = AppServices.instance.playbackController.queueState
        driver.await("playlist playing") { player.value.currentTrack?.takeIf { it.trackId == second && player.value.queue.size == 2 } }
    }
}
