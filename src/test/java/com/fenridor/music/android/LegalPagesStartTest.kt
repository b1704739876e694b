/*
 * Points four remote-config keys at made-up legal URLs and opens settings through a link, signing
 * in on the way. It then taps each legal row in turn. For each row, the web view must load the URL
 * built from that row's key and show the row's own title. web_back must close the page before the
 * next row is tapped.
 */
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

/** Each legal row of settings opens the in-app web page at the URL remote config gives it (J62). */
@RunWith(RobolectricTestRunner::class)
class LegalPagesStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun eachLegalRowOpensItsPage() {
        // Each row's test tag maps to a pair: the remote-config key holding its URL, and the
        // string resource of the title the web header should show.
        val pages = mapOf(
            "settings_privacy_policy" to ("privacyUrl" to R.string.settings_privacy),
            "settings_user_agreement" to ("termsUrl" to R.string.settings_terms),
            "settings_personal_info_collection" to ("personal_info_collection_url" to R.string.settings_personal_info_collection),
            "settings_third_party_sharing" to ("third_party_sharing_url" to R.string.settings_third_party_sharing),
        )
        OrangeConfig.getInstance().setConfigs("happyMusicAndroid", pages.values.associate { (key, _) -> key to "https://legal.example/$key.html" })
        driver.launch(Intent(Intent.ACTION_VIEW, Uri.parse("happyshrimp://page?target=settings")))
        driver.click(driver.app.getString(R.string.agree_and_continue))
        driver.signInOnCodeScreen("13800000062")
        // The rows are visited in the map's insertion order, each starting from the settings
        // screen.
        pages.forEach { (row, page) ->
            driver.clickTag(row)
            val web = driver.webView()
            assertEquals("https://legal.example/${page.first}.html", shadowOf(web).lastLoadedUrl)
            assertEquals(listOf(driver.app.getString(page.second)), driver.textsIn(driver.awaitTag("web_title")))
            driver.clickTag("web_back")
            // With no web_header tag left, settings is showing again and the next row's tag can be
            // clicked.
            assertFalse(driver.tags().contains("web_header"))
        }
    }
}
