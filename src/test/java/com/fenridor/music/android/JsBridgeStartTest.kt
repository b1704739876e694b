package com.fenridor.music.android

import android.content.Intent
import android.net.Uri
import com.taobao.orange.OrangeConfig
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * window.Shrimp: a page on the trusted web-app host reaches it; openCreate with a prompt is taken by
 * the composer (an empty prompt is refused), an unknown method is answered as such, and closePage
 * closes the page; a page on another host does not get it (J66).
 */
@RunWith(RobolectricTestRunner::class)
class JsBridgeStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    /** Calls window.Shrimp.callNative as a page's script does; returns what the app evaluates back. */
    private fun callNative(bridge: Any, method: String, params: String, callId: String): String {
        bridge.javaClass.getMethod("callNative", String::class.java, String::class.java, String::class.java)
            .invoke(bridge, method, params, callId)
        val web = driver.webView()
        return driver.await("answer to $callId") { shadowOf(web).lastEvaluatedJavascript?.takeIf { "\"$callId\"" in it } }
    }

    @Test
    fun trustedPageOpensTheComposerAndOtherPagesHaveNoBridge() {
        OrangeConfig.getInstance().setConfigs("happyMusicAndroid", mapOf(
            "privacyUrl" to "https://www.webapp.example/legal/privacy",
            "termsUrl" to "https://legal.example/terms",
        ))
        driver.launch(Intent(Intent.ACTION_VIEW, Uri.parse("happyshrimp://page?target=settings")))
        driver.click(driver.app.getString(R.string.agree_and_continue))
        driver.signInOnCodeScreen("13800000066")
        driver.clickTag("settings_user_agreement")
        assertNull(shadowOf(driver.webView()).getJavascriptInterface("Shrimp"))
        driver.clickTag("web_back")

        driver.clickTag("settings_privacy_policy")
        val bridge = driver.await("bridge") { shadowOf(driver.webView()).getJavascriptInterface("Shrimp") }
        val prompt = "A slow song about the harbour at dawn"
        val answer = callNative(bridge, "openCreate", """{"prompt":"$prompt","entry":"h5"}""", "call-1")
        assertTrue(answer, "\"success\":true" in answer.replace("\\\"", "\""))
        val empty = callNative(bridge, "openCreate", """{"prompt":" "}""", "call-2")
        assertTrue(empty, "ErrInvalidParams" in empty)
        val unknown = callNative(bridge, "openPayment", "{}", "call-3")
        assertTrue(unknown, "ErrNotExist" in unknown)
        callNative(bridge, "closePage", "{}", "call-4")
        driver.await("page closed") { driver.tags().takeIf { "web_header" !in it } }
    }
}
