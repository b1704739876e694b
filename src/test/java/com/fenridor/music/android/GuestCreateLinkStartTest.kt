package com.fenridor.music.android

import android.content.Intent
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A create link opens the composer with its prompt for a guest; Create waits for sign-in, then
 * the account's credits and the price are checked and the generation is sent once (J34).
 */
@RunWith(RobolectricTestRunner::class)
class GuestCreateLinkStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun aGuestsSubmissionIsSentOnceAfterSignIn() {
        driver.launch(Intent(Intent.ACTION_VIEW, Uri.parse("happyshrimp://page?target=create&prompt=a%20quiet%20song%20about%20snow")))
        driver.click(driver.app.getString(R.string.agree_and_continue))
        driver.clickTag("auth_skip")
        driver.awaitText("a quiet song about snow")
        driver.clickTag("create_submit")
        driver.signInOnCodeScreen("13800000040")
        driver.awaitText(driver.app.getString(R.string.my_works))
        assertTrue("POST /api/v1/credits/query" in driver.server.requests)
        assertEquals(1, driver.server.requests.count { it == "POST /api/v1/generation/create" })
        assertEquals(80, driver.server.credits("13800000040"))
    }
}
