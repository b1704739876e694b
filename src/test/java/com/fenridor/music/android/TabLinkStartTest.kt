package com.fenridor.music.android

import android.content.Intent
import android.net.Uri
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A tab link in the launch intent opens its tab after the launch sequence (J13); the bottom tabs (J14). */
@RunWith(RobolectricTestRunner::class)
class TabLinkStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun exploreLinkOpensExploreAndTheTabsSwitchPages() {
        driver.launch(Intent(Intent.ACTION_VIEW, Uri.parse("happyshrimp://tab?target=explore")))
        driver.click(driver.app.getString(R.string.agree_and_continue))
        driver.signInOnCodeScreen("13800000012")
        val explore = driver.app.getString(R.string.explore_music_title)
        driver.awaitText(explore)

        driver.clickTag("bottom_nav_me")
        driver.awaitText("User0012")
        driver.await("Home left") { if (explore !in driver.texts()) true else null }
        // Home comes back on the sub-tab it was left on.
        driver.clickTag("bottom_nav_square")
        driver.awaitText(explore)
    }
}
