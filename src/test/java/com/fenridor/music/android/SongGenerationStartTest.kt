package com.fenridor.music.android

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Typing a prompt on the Create page shows its price; Create submits it, takes the price from the
 * account's credits and opens Mine, where the generation is followed until it is done (J34, J35).
 */
@RunWith(RobolectricTestRunner::class)
class SongGenerationStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun aPromptIsPricedSubmittedAndFollowedToTheEnd() {
        driver.launch()
        driver.click(driver.app.getString(R.string.agree_and_continue))
        driver.signInOnCodeScreen("13800000034")
        driver.clickTag("bottom_nav_create")
        driver.clickTag("create_entry_prompt")
        driver.typeTag("create_prompt_input", "a calm song about the harbour at dawn")
        // Two songs a generation at first, ten credits each.
        driver.awaitText(driver.app.getString(R.string.credits_order_title, 20))
        driver.clickTag("create_submit")
        driver.awaitText(driver.app.getString(R.string.my_works))
        assertEquals(80, driver.server.credits("13800000034"))
        // Mine follows the generation (queued, running) until the stand-in reports it done.
        driver.await("the generation done") { driver.server.requests.count { it == "POST /api/v1/generation/batch-get" }.takeIf { it >= 2 } }
        assertEquals(listOf("A calm song about", "A calm song about 2"), driver.server.songTitles("13800000034"))
    }
}
