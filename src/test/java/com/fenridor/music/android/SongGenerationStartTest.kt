package com.fenridor.music.android

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Typing a prompt on the Create page shows its price; Create submits it, takes the price from the
 * account's credits and opens Mine, whose Works tab follows the generation until its songs show (J34, J35).
 */
@RunWith(RobolectricTestRunner::class)
class SongGenerationStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun aPromptIsPricedSubmittedAndFollowedToTheEnd() {
        driver.startSignedIn("13800000034")
        driver.clickTag("bottom_nav_create")
        driver.clickTag("create_entry_prompt")
        driver.typeTag("create_prompt_input", "a calm song about the harbour at dawn")
        // Two songs a generation at first, ten credits each.
        driver.awaitText(driver.app.getString(R.string.credits_order_title, 20))
        driver.clickTag("create_submit")
        driver.awaitText(driver.app.getString(R.string.my_works))
        assertEquals(80, driver.server.credits("13800000034"))
        // Mine's Works tab follows the generation (queued, running) until its songs are done.
        driver.awaitText("A calm song about 2")
        assertEquals(listOf("A calm song about", "A calm song about 2"), driver.server.songTitles("13800000034"))
    }
}
