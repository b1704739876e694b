/*
 * Walks the real app under Robolectric through StartDriver: a settings deep link, the consent
 * button, sign-in with a phone number, then the About page. It first checks the app name, version
 * and no-update line. It then publishes an update manifest through OrangeConfig and waits for the
 * update row to offer it. Tapping the row downloads from the driver's server at a path this test
 * adds no file for, and the row must end on the failed-download text.
 */
package com.fenridor.music.android

import android.content.Intent
import android.net.Uri
import com.taobao.orange.OrangeConfig
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * About shows the app, its version and its update state: up to date, then an update offered by
 * remote config, whose download fails when its file is not served (J64).
 */
@RunWith(RobolectricTestRunner::class)
class AboutStartTest {
    private val driver = StartDriver()

    /**
     * The driver is closed after each test, pass or fail.
     */
    @After
    fun tearDown() = driver.close()

    @Test
    fun aboutShowsTheUpdateStateAndAFailedDownload() {
        driver.launch(Intent(Intent.ACTION_VIEW, Uri.parse("happyshrimp://page?target=settings")))
        driver.click(driver.app.getString(R.string.agree_and_continue))
        driver.signInOnCodeScreen("13800000064")
        driver.clickTag("settings_about")
        val about = driver.textsIn(driver.awaitTag("settings_about_screen"))
        assertTrue(about.toString(), driver.app.getString(R.string.app_name) in about)
        assertTrue(about.toString(), driver.app.getString(R.string.settings_about_no_update) in about)
        assertTrue(about.toString(), driver.app.getString(R.string.app_version, "0.2.15-cn") in about)

        // downloadUrl points at the driver's own server, so the download attempt shows up in
        // server.requests.
        val manifest = """{"schemaVersion":1,"versionName":"0.3.0","versionCode":30,"publishedAt":"2026-12-01T00:00:00Z",""" +
            """"downloadUrl":"${driver.server.baseUrl}updates/happyshrimp-30.apk"}"""
        OrangeConfig.getInstance().setConfig("happyMusicAndroid", "android_update_manifest", manifest)
        val row = { driver.textsIn(driver.awaitTag("settings_about_app_update")) }
        // await is handed a lambda that yields null until the row shows the idle text, which is
        // how the test waits for the manifest to take effect.
        driver.await("update offered") { row().takeIf { driver.app.getString(R.string.update_status_idle) in it } }
        driver.clickTag("settings_about_app_update")
        driver.await("download failed") { row().takeIf { driver.app.getString(R.string.update_download_failed) in it } }
        assertTrue(driver.server.requests.toString(), "GET /updates/happyshrimp-30.apk" in driver.server.requests)
    }
}
