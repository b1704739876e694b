package com.fenridor.music.android

import android.content.Intent
import android.net.Uri
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The audio-watermark setting from Settings (J49): the sheet starts from the profile (no saved choice: the watermark
 * is included), turning it off and saving sends the choice with its period, and the sheet closes.
 */
@RunWith(RobolectricTestRunner::class)
class AudioWatermarkStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun watermarkTurnedOffIsSaved() {
        driver.launch(Intent(Intent.ACTION_VIEW, Uri.parse("happyshrimp://page?target=settings")))
        driver.click(driver.app.getString(R.string.agree_and_continue))
        driver.signInOnCodeScreen("13800000049")
        driver.clickTag("settings_audio_watermark")
        driver.awaitTag("settings_audio_watermark_sheet")
        driver.awaitText(driver.app.getString(R.string.audio_watermark_include))
        driver.clickTag("settings_audio_watermark_switch")
        driver.clickTag("settings_audio_watermark_save")
        driver.await("sheet closed") { if ("settings_audio_watermark_sheet" !in driver.tags()) true else null }
        val profile = driver.server.profile("13800000049")!!
        assertFalse(profile["downloadWatermark"]!!.jsonPrimitive.boolean)
        assertTrue(profile["downloadWatermarkExpireAt"]!!.jsonPrimitive.long > System.currentTimeMillis())
    }
}
