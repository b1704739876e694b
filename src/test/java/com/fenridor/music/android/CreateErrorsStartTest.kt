package com.fenridor.music.android

import apistub.ApiStubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Create's error paths: an empty prompt is not submitted, and a generation beyond the account's
 * credits is refused and the app says so (J34).
 */
@RunWith(RobolectricTestRunner::class)
class CreateErrorsStartTest {
    private val driver = StartDriver(ApiStubServer(startingCredits = 10))

    @After
    fun tearDown() = driver.close()

    @Test
    fun anEmptyPromptIsNotSentAndTooFewCreditsAreRefused() {
        driver.startSignedIn("13800000036")
        driver.clickTag("bottom_nav_create")
        driver.clickTag("create_entry_prompt")
        driver.clickTag("create_submit")
        driver.idle(1000)
        assertFalse(driver.server.requests.any { it.startsWith("POST /api/v1/generation/create") })

        // Two songs cost 20 credits; the account has 10.
        driver.typeTag("create_prompt_input", "a calm song about the harbour at dawn")
        driver.clickTag("create_submit")
        driver.awaitText(driver.app.getString(R.string.error_create_credits_insufficient))
        assertEquals(10, driver.server.credits("13800000036"))
    }
}
