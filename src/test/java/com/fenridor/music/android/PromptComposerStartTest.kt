/*
 * Drives the app signed in through Create into the prompt composer and types a prompt. It then
 * taps the dice and checks that the composer shows the suggestion seeded on the test server, and
 * that the app called the server's suggestion endpoint to get it.
 */
package com.fenridor.music.android

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The prompt composer: typing a prompt, and the dice replacing it with a suggested one (J32). */
@RunWith(RobolectricTestRunner::class)
class PromptComposerStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun theDiceFillsTheComposerWithASuggestedPrompt() {
        driver.server.addSuggestion("a warm folk song about an old harbour town")
        driver.startSignedIn("13800000032")
        driver.clickTag("bottom_nav_create")
        driver.clickTag("create_entry_prompt")
        driver.typeTag("create_prompt_input", "a song about rain")
        // The typed text must show before the dice, so the next wait can only pass once the
        // suggestion replaces it.
        driver.awaitText("a song about rain")
        driver.clickTag("create_dice")
        driver.awaitText("a warm folk song about an old harbour town")
        assertTrue(driver.server.requests.any { it == "GET /api/v1/suggestion/get" })
    }
}
