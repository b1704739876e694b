package com.fenridor.music.android

import android.content.Intent
import android.net.Uri
import com.taobao.orange.OrangeConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * An account on the model-version whitelist (remote config) sees the versions in the composer once
 * the sign-in its guest Create asked for loads them; the version it picks is marked and sent with
 * its next generation (J39).
 */
@RunWith(RobolectricTestRunner::class)
class ModelVersionStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun aPickedVersionGoesWithTheNextGeneration() {
        // The stand-in's first account gets the id 10001.
        OrangeConfig.getInstance().setConfig("happyMusicAndroid", "modelVersionWhitelist", """{"userIds":["10001"]}""")
        driver.server.addModelVersion("Shrimp 1.0")
        val picked = driver.server.addModelVersion("Shrimp 2.0", status = "ACTIVE")
        driver.launch(Intent(Intent.ACTION_VIEW, Uri.parse("happyshrimp://page?target=create&prompt=a%20quiet%20song%20about%20snow")))
        driver.click(driver.app.getString(R.string.agree_and_continue))
        driver.clickTag("auth_skip")
        driver.awaitText("a quiet song about snow")
        driver.clickTag("create_submit")
        driver.signInOnCodeScreen("13800000039")
        driver.awaitText(driver.app.getString(R.string.my_works))

        driver.clickTag("bottom_nav_create")
        driver.click("Shrimp 2.0")
        assertEquals(listOf("Shrimp 2.0"), driver.textsIn(driver.awaitTag("model_version_picked")))
        driver.typeTag("create_prompt_input", "a bright song about the thaw")
        driver.clickTag("create_submit")
        // The first generation was sent before anything was picked.
        assertEquals(listOf(null, picked), driver.await("second generation") { driver.server.generationVersions("13800000039").takeIf { it.size == 2 } })
    }
}
