/*
 * Checks that an account without a model-version whitelist entry gets no version picker. A guest's
 * Create from the link asks for sign-in, and then the Create tab is opened again. Neither the
 * version's name nor the versions request may appear.
 */
package com.fenridor.music.android

import android.content.Intent
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An account not on the model-version whitelist sees no versions in the composer (J39). */
@RunWith(RobolectricTestRunner::class)
class ModelVersionHiddenStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun anAccountNotWhitelistedSeesNoVersions() {
        // A version is listed so that its absence on screen comes from the account, not from an
        // empty list.
        driver.server.addModelVersion("Shrimp 2.0")
        driver.launch(Intent(Intent.ACTION_VIEW, Uri.parse("happyshrimp://page?target=create&prompt=a%20quiet%20song%20about%20snow")))
        driver.click(driver.app.getString(R.string.agree_and_continue))
        driver.clickTag("auth_skip")
        driver.awaitText("a quiet song about snow")
        driver.clickTag("create_submit")
        driver.signInOnCodeScreen("13800000139")
        driver.awaitText(driver.app.getString(R.string.my_works))

        driver.clickTag("bottom_nav_create")
        driver.awaitTag("create_submit")
        assertFalse("Shrimp 2.0" in driver.texts())
        // Checking the requests shows that the composer never asked for versions, not only that it
        // hid them.
        assertFalse("POST /api/v1/generation/versions" in driver.server.requests)
    }
}
