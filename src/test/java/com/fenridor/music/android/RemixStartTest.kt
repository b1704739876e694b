/*
 * Seeds one feed song with a prompt and signs in. It taps that song's make-similar action and
 * checks that the composer opens with the song's prompt and a credits line formatted with 20.
 * Create then submits, which lands on My works and leaves the server holding 80 credits for the
 * account.
 */
package com.fenridor.music.android

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** "Make the same" on a Home feed song opens the composer with the song's recipe, which Create submits (J36). */
@RunWith(RobolectricTestRunner::class)
class RemixStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun makeTheSameOpensTheComposerWithTheSongsRecipe() {
        driver.server.addSong("Harbour Morning", "Ben Ross", prompt = "a gentle morning song about a harbour")
        driver.startSignedIn("13800000038")
        driver.awaitText("Harbour Morning")
        driver.clickTag("feed_playback_make_similar")
        driver.awaitText("a gentle morning song about a harbour")
        // Formatting 20 into the order title makes this wait fail if the composer shows any other
        // amount.
        driver.awaitText(driver.app.getString(R.string.credits_order_title, 20))
        driver.clickTag("create_submit")
        driver.awaitText(driver.app.getString(R.string.my_works))
        assertEquals(80, driver.server.credits("13800000038"))
    }
}
