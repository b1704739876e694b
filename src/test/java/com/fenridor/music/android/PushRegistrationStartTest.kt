package com.fenridor.music.android

import accs.init.PushEventHandler
import com.taobao.accs.ACCSManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * After consent the Agoo device token reaches the app and, once signed in, the account is bound
 * on the ACCS channel (J67, J07).
 */
@RunWith(RobolectricTestRunner::class)
class PushRegistrationStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun consentRegistersTheDeviceAndSignInBindsTheAccount() {
        driver.launch()
        assertNull(PushEventHandler.deviceTokenFlow.value)
        driver.click(driver.app.getString(R.string.agree_and_continue))
        driver.await("device token") { PushEventHandler.deviceTokenFlow.value }
        driver.signInOnCodeScreen("13800000067")
        val accountId = driver.await("account") { driver.server.accountIds()["86:13800000067"] }
        driver.await("user bound") { ACCSManager.boundUser()?.takeIf { it == accountId.toString() } }
        assertEquals(accountId.toString(), ACCSManager.boundUser())
    }
}
