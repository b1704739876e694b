/*
 * Adds one song with three lyric lines and starts as a guest, waiting until playback is running.
 * It then opens the now-playing page from the mini bar. The line shown as current must be the
 * song's first lyric.
 */
package com.fenridor.music.android

import app.AppServices
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The now-playing page shows the song's timed lyrics at the line of the current position (J25). */
@RunWith(RobolectricTestRunner::class)
class LyricsStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun lyricsShowTheLineAtThePosition() {
        driver.server.addSong("Harbour Morning", "Ben Ross", listOf("Morning rolls in", "Boats leave the bay", "Gulls call the tide"))
        driver.startAsGuest()
        val player = AppServices.instance.playbackController.queueState
        driver.await("playback") { player.value.isPlaying.takeIf { it } }
        driver.clickTag("player_mini_bar_open")
        // Several nodes can carry the current-lyric tag, so the last one that holds any text is
        // taken; early in playback that must be the first line.
        val current = driver.await("current line") { driver.tagged("recommendation_current_lyric").lastOrNull { driver.textsIn(it).isNotEmpty() } }
        assertEquals("Morning rolls in", driver.textsIn(current).first())
    }
}
