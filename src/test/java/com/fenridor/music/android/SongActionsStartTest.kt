package com.fenridor.music.android

import app.AppServices
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * On the now-playing page a like is counted by the server and shown; the "more" sheet offers the
 * song's actions, and its dislike takes the song out of the account's feed (J28, J29).
 */
@RunWith(RobolectricTestRunner::class)
class SongActionsStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun likeIsCountedAndTheMoreSheetDislikes() {
        driver.server.addSong("Second Light", "Ada Lane")
        driver.server.addSong("Harbour Morning", "Ben Ross")
        driver.startSignedIn("13800005678")
        val player = AppServices.instance.playbackController.queueState
        // The feed's first song plays.
        val first = driver.await("playback") { player.value.currentTrack }.trackId
        // A comment made after the feed loaded is counted only by the interaction summary the page loads; the
        // like waits for it, as a summary answered after the like would put back its older count.
        driver.server.addComment(first, "Ada Lane", "Lovely")
        driver.clickTag("player_mini_bar_open")
        driver.awaitTag("song_detail_pager")
        driver.await("summary shown") { driver.textsIn(driver.awaitTag("recommendation_comment_count")).takeIf { "1" in it } }
        driver.clickTag("recommendation_like")
        driver.await("like counted") { driver.server.likeCount(first).takeIf { it == 1 } }
        driver.await("count shown") { driver.textsIn(driver.awaitTag("recommendation_like_count")).takeIf { "1" in it } }

        driver.clickTag("recommendation_more")
        val sheet = driver.awaitTag("player_song_actions_sheet")
        for (action in listOf("save", "recreate", "reference", "dislike", "report")) {
            assertTrue(action, "player_song_actions_$action" in driver.tags())
        }
        // Another's song is not offered for download.
        assertFalse("player_song_actions_download" in driver.tags())
        driver.clickTag("player_song_actions_dislike")
        driver.await("dislike sent") { driver.server.requests.lastOrNull { it.endsWith("/$first/dislikes") } }
        assertEquals(true, driver.server.requests.any { it == "POST /api/v1/community/songs/$first/dislikes" })
    }
}
