package com.fenridor.music.android

import androidx.compose.ui.semantics.SemanticsActions
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Home's feed pager shows the first recommended song, and paging on shows the next (J21). */
@RunWith(RobolectricTestRunner::class)
class HomeFeedStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun homeShowsTheFirstSongAndPagingShowsTheNext() {
        driver.server.addSong("Second Light", "Ada Lane")
        driver.server.addSong("Harbour Morning", "Ben Ross")
        driver.startAsGuest()
        // The newest song heads the feed.
        driver.awaitText("Harbour Morning")
        assertFalse("Second Light" in driver.texts())
        driver.awaitTag("home_recommendation_pager").config[SemanticsActions.PageDown].action!!.invoke()
        driver.awaitText("Second Light")
    }
}
