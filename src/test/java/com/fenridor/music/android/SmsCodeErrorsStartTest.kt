package com.fenridor.music.android

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.AppServices
import app.devicephone.SessionState
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The SMS code screen's error paths (J16): an empty phone number is not sent, the resend waits for
 * the cooldown the server gives, and a wrong code shows the server's message and stays on the code.
 */
@RunWith(RobolectricTestRunner::class)
class SmsCodeErrorsStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    private fun resendDisabled() = driver.awaitTag("auth_otp_resend").config.getOrNull(SemanticsProperties.Disabled)

    @Test
    fun emptyPhoneCooldownAndWrongCode() {
        driver.server.cooldownSeconds = 3
        driver.launch()
        driver.click(driver.app.getString(R.string.agree_and_continue))
        driver.clickTag("auth_phone_agreement")
        // Without a number "continue" is off and nothing is sent.
        assertNotNull(driver.awaitTag("auth_phone_continue").config.getOrNull(SemanticsProperties.Disabled))
        assertFalse(driver.server.requests.any { it.endsWith("/sms/send") })

        driver.typeTag("auth_phone_input", "13800000016")
        driver.clickTag("auth_phone_continue")
        val code = driver.await("SMS code") { driver.server.lastCode("13800000016") }
        driver.awaitTag("auth_otp_code_input")
        assertNotNull(resendDisabled())
        driver.idle(3_500)
        driver.await("resend enabled") { if (resendDisabled() == null) true else null }

        val wrong = code.map { '0' + (it - '0' + 1) % 10 }.joinToString("")
        driver.typeTag("auth_otp_code_input", wrong)
        driver.awaitText("The verification code is wrong")
        assertTrue("auth_otp_code_input" in driver.tags())
        assertFalse(AppServices.authRepository.sessionState.value is SessionState.Granted)
    }
}
