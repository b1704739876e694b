package com.fenridor.music.android

import android.content.Intent
import android.net.Uri
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Links in the launch intent (J13), through the guest gate (J12). */
@RunWith(RobolectricTestRunner::class)
class DeepLinkStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun protectedLinkOpensSignInFirstAndItsPageAfter() {
        driver.launch(Intent(Intent.ACTION_VIEW, Uri.parse("happyshrimp://page?target=settings")))
        driver.click(driver.app.getString(R.string.agree_and_continue))
        // A guest is sent to sign-in first; after it the link's page opens once.
        driver.signInOnCodeScreen("13800000011")
        driver.awaitTag("settings_list")
    }
}
