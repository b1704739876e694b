package com.fenridor.music.android

import app.log.TLogInitHelper
import com.taobao.orange.OrangeConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Remote config (J73): with the guest shell switched off in the Orange stand-in, a new user is not
 * offered "skip" and the tabs at start; signing in is the way in. The remote log (J74) is then bound
 * to the account.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteConfigStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun theGuestShellFlagOffLeavesOnlySignIn() {
        OrangeConfig.getInstance().setConfig("happyMusicAndroid", "enable_guest_app_shell", "false")
        driver.launch()
        driver.click(driver.app.getString(R.string.agree_and_continue))
        driver.awaitTag("auth_phone_input")
        driver.idle(1_000)
        assertFalse(driver.tags().toString(), "auth_skip" in driver.tags())
        assertFalse("bottom_nav_me" in driver.tags())
        driver.signInOnCodeScreen("13800000073")
        driver.awaitTag("home_recommendation_pager")
        driver.awaitTag("bottom_nav_me")
        // J74: the remote log is bound to the account signed in.
        assertEquals(driver.server.accountIds().values.single().toString(), driver.await("TLog user") { TLogInitHelper.userId })
    }
}
