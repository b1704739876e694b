package com.fenridor.music.android

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.webkit.WebView
import android.widget.Switch
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.alibaba.aes.AEMSystemConfig
import com.alibaba.aes.AES
import com.alibaba.aes.autolog.AemAutoLogEnableActivity
import com.alibaba.aes.autolog.activity.AutoLogHeatDetailActivity
import com.alibaba.aes.autolog.activity.AutoLogSettingsActivity
import com.alibaba.aes.autolog.util.AESUtil
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import com.alibaba.aes.R as AesR

/**
 * The AES AutoLog developer tool (J09) as a host app opens it (the README's example): AES.init,
 * auto-logging registered, AES.startAutoLogView. Its sign-in page loads the corporate SSO page
 * (Robolectric's WebView records the URL and fetches nothing); the tool turns on when the SSO
 * server sends the page back to the AEM login-success address; the floating ball it then shows
 * over host screens opens its settings; a heat-map module opens the heat-detail page.
 */
@RunWith(RobolectricTestRunner::class)
class AesAutoLogToolTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun theHostOpensTheToolAndEachOfItsActivities() {
        AES.init(app, mapOf("pid" to "demo-pid", "env" to "prod"))
        AES.registerAutoLog(app)
        AES.startAutoLogView(app)

        // 1. The sign-in page on the SSO server AEMSystemConfig names.
        val signInIntent = shadowOf(app).nextStartedActivity
        assertEquals(AemAutoLogEnableActivity::class.java.name, signInIntent.component?.className)
        val signIn = Robolectric.buildActivity(AemAutoLogEnableActivity::class.java, signInIntent).setup().get()
        val signInPage = signIn.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals(AEMSystemConfig.getADataLoginUrl(), shadowOf(signInPage).lastLoadedUrl)
        assertFalse(AES.isVisualizedAutoTrackEnabled())
        // The SSO server sends the page back to the login-success address; the web engine reports it.
        shadowOf(signInPage).webViewClient.onPageFinished(signInPage, AEMSystemConfig.getLoginSuccessUrl())
        assertTrue(AES.isVisualizedAutoTrackEnabled())
        assertTrue(signIn.isFinishing)

        // 2. A host screen shows the floating ball; tapping it opens the settings.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val ball = ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews")
            .last { it !== host.window.decorView && it.hasOnClickListeners() }
        ball.performClick()
        val settingsIntent = shadowOf(host).nextStartedActivity
        assertEquals(AutoLogSettingsActivity::class.java.name, settingsIntent.component?.className)
        val settings = Robolectric.buildActivity(AutoLogSettingsActivity::class.java, settingsIntent).setup().get()
        assertEquals("PV", settings.requireViewById<TextView>(AesR.id.aes_tv_data_indicators).text.toString())
        assertTrue("the heat map follows the tool", settings.requireViewById<Switch>(AesR.id.aes_heat_map_switch).isChecked)
        // Its close button turns the tool off.
        settings.requireViewById<View>(AesR.id.aes_tv_close_visual).performClick()
        assertFalse(AES.isVisualizedAutoTrackEnabled())
        assertTrue(settings.isFinishing)

        // 3. The heat-detail page, with the address the heat-map dialog gives for a module.
        val detailUrl = AESUtil.buildAEMHeatDetailUrl(
            "pid=%s&page_id=%s&autolog_xpath_st=%s&dataRange=%s", "demo-pid", "Home", "root/button", "7",
        )
        val detail = Robolectric.buildActivity(
            AutoLogHeatDetailActivity::class.java,
            Intent(app, AutoLogHeatDetailActivity::class.java).putExtra("url", detailUrl),
        ).setup().get()
        val detailPage = detail.requireViewById<WebView>(AesR.id.web_main)
        assertEquals(
            "https://aem.corp.example/mobile/adata_native_heat?pid=demo-pid&page_id=Home&autolog_xpath_st=root/button&dataRange=7",
            shadowOf(detailPage).lastLoadedUrl,
        )
        shadowOf(detailPage).webChromeClient.onReceivedTitle(detailPage, "Home heat")
        assertEquals("Home heat", detail.requireViewById<TextView>(AesR.id.tv_title).text.toString())
        detail.requireViewById<View>(AesR.id.iv_back).performClick()
        assertTrue(detail.isFinishing)
    }
}
