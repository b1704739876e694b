package com.fenridor.music.android

import app.AppServices
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The mini player's queue button opens the queue sheet; a tap on a song plays it (J27). */
@RunWith(RobolectricTestRunner::class)
class QueueSheetStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun queueSheetListsTheQueueAndPlaysTheSongTapped() {
        driver.server.addSong("Second Light", "Ada Lane")
        driver.server.addSong("Harbour Morning", "Ben Ross")
        driver.startAsGuest()
        val player = AppServices.instance.playbackController.queueState
        // The feed's first song plays; the other is next in its queue.
        val first = driver.await("playback") { player.value.currentTrack }.title
        val other = if (first == "Harbour Morning") "Second Light" else "Harbour Morning"
        driver.clickTag("player_mini_bar_queue")
        val items = driver.await("queue items") { driver.tagged("player_queue_item").takeIf { it.size == 2 } }
        assertEquals(listOf(first, other), items.map { driver.textsIn(it).first { t -> t in setOf("Harbour Morning", "Second Light") } })
        driver.click(other)
        driver.await("second song") { player.value.currentTrack?.takeIf { it.title == other } }
        driver.clickTag("player_queue_close")
        driver.idle(1000)
        assertFalse("player_queue_sheet" in driver.tags())
    }
}
