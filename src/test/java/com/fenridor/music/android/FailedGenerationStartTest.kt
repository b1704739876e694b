package com.fenridor.music.android

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A generation that the AI service fails (the API stand-in's failNextGeneration) shows as failed on
 * Mine's Works tab, which opens once the job is accepted (J35).
 */
@RunWith(RobolectricTestRunner::class)
class FailedGenerationStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun aFailedGenerationShowsAsFailed() {
        driver.startSignedIn("13800000035")
        driver.server.failNextGeneration("13800000035")
        driver.clickTag("bottom_nav_create")
        driver.clickTag("create_entry_prompt")
        driver.typeTag("create_prompt_input", "a song about a storm at sea")
        driver.awaitText(driver.app.getString(R.string.credits_order_title, 20))
        driver.clickTag("create_submit")
        driver.awaitText(driver.app.getString(R.string.my_works))
        // Both songs of the failed generation say so.
        driver.await("two failed cards") {
            driver.texts().count { it == driver.app.getString(R.string.generation_failed) }.takeIf { it == 2 }
        }
        assertEquals(emptyList<String>(), driver.server.songTitles("13800000035"))
    }
}
