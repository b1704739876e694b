package com.fenridor.music.android

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.AppServices
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A song liked on the now-playing page is listed under Mine's 喜欢 while 收藏 shows its empty state,
 * both loaded from the stand-in; an unlike takes it out of 喜欢 (J45, J28).
 */
@RunWith(RobolectricTestRunner::class)
class MineLikedStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun likedSongIsListedUntilUnliked() {
        val song = driver.server.addSong("Harbour Morning", "Ben Ross")
        driver.startSignedIn("13800000040")
        val player = AppServices.instance.playbackController.queueState
        driver.await("playback") { player.value.currentTrack?.takeIf { it.trackId == song } }
        openNowPlaying(song)
        driver.clickTag("recommendation_like")
        driver.await("like counted") { driver.server.likeCount(song).takeIf { it == 1 } }
        driver.clickTag("song_detail_back")

        // The pager keeps the pages beside the shown one composed but not placed.
        val shown = { driver.nodes().filter { it.boundsInRoot.width > 0f }.mapNotNull { it.config.getOrNull(SemanticsProperties.TestTag) } }
        val error = driver.app.getString(R.string.content_error_message)
        driver.clickTag("bottom_nav_me")
        driver.clickTag("mine_tab_liked")
        driver.await("the liked song") { shown().takeIf { "mine_cell_$song" in it } }
        driver.clickTag("mine_tab_collected")
        driver.awaitText(driver.app.getString(R.string.profile_info_text))
        assertFalse(driver.texts().any { error in it })

        openNowPlaying(song)
        driver.clickTag("recommendation_like")
        driver.await("unlike counted") { driver.server.likeCount(song).takeIf { it == 0 } }
        driver.clickTag("song_detail_back")
        driver.clickTag("mine_tab_liked")
        driver.await("喜欢 without the song") { shown().takeIf { "mine_cell_$song" !in it && "mine_tab_liked" in it } }
        assertFalse(driver.texts().any { error in it })
    }

    /**
     * Opens the now-playing page and looks at it until it shows the song's likes as the stand-in
     * answers them: a summary asked for on opening and answered after a quick tap's like would put
     * the like it had not seen back (J28).
     */
    private fun openNowPlaying(song: String) {
        val summaries = { driver.server.requests.count { it.endsWith("/songs/$song/interaction-summary") } }
        val before = summaries()
        driver.clickTag("player_mini_bar_open")
        driver.await("the song's likes") { summaries().takeIf { it > before } }
        repeat(20) { driver.idle(50); Thread.sleep(20) }
    }
}
