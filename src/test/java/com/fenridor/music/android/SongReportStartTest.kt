package com.fenridor.music.android

import androidx.compose.ui.semantics.SemanticsProperties
import app.AppServices
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Reporting another's song from the now-playing "more" sheet (J42): a reason reaches the stand-in, an empty report is refused. */
@RunWith(RobolectricTestRunner::class)
class SongReportStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun songReportIsFiledAndTheScreenCloses() {
        val song = driver.server.addSong("Harbour Morning", "Ben Ross")
        driver.startSignedIn("13800000142")
        val player = AppServices.instance.playbackController.queueState
        // await keeps running frames until this returns non-null, and takeIf gives the current
        // track only once it is the seeded song.
        driver.await("playback") { player.value.currentTrack?.takeIf { it.trackId == song } }
        driver.clickTag("player_mini_bar_open")
        driver.awaitTag("song_detail_pager")
        driver.clickTag("recommendation_more")
        driver.clickTag("player_song_actions_report")
        driver.awaitTag("community_report_screen")
        // With no reason and no detail the screen's submit stays off.
        assertTrue(SemanticsProperties.Disabled in driver.awaitTag("community_report_submit").config)
        driver.clickTag("community_report_reason_SEXUAL_CONTENT")
        driver.clickTag("community_report_submit")
        driver.await("report filed") { driver.server.reports().takeIf { it.isNotEmpty() } }
        val me = driver.server.accountIds().values.single()
        assertEquals(listOf("song:$song by $me: SEXUAL_CONTENT | "), driver.server.reports())
        // await needs a non-null result, so Unit here means the screen's tag is gone.
        driver.await("screen closed") { Unit.takeIf { "community_report_screen" !in driver.tags() } }
    }
}
