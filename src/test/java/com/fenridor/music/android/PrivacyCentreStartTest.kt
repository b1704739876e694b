package com.fenridor.music.android

import android.content.Intent
import android.net.Uri
import com.taobao.orange.OrangeConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The privacy centre page opens in the in-app web page; its native mtop bridge needs a web view with
 * web message listeners and document-start scripts, which the host's web view lacks, so the page
 * loads without it (no WindVane user agent) even with the remote switch on (J63).
 */
@RunWith(RobolectricTestRunner::class)
class PrivacyCentreStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun privacyCentreLoadsWithoutTheBridgeTheHostCannotCarry() {
        val centre = "https://market.m.taobao.com/app/msd/m-privacy-center/index.html"
        OrangeConfig.getInstance().setConfigs("happyMusicAndroid", mapOf(
            "privacyUrl" to centre,
            "enable_privacy_center_native_mtop" to "true",
        ))
        driver.launch(Intent(Intent.ACTION_VIEW, Uri.parse("happyshrimp://page?target=settings")))
        driver.click(driver.app.getString(R.string.agree_and_continue))
        driver.signInOnCodeScreen("13800000063")
        driver.clickTag("settings_privacy_policy")
        val web = driver.webView()
        assertEquals(centre, shadowOf(web).lastLoadedUrl)
        assertFalse(web.settings.userAgentString, "WindVane" in web.settings.userAgentString)
    }
}
