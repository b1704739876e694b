package com.fenridor.music.android

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Buying credits (J52) from the membership centre's recharge: an app-payment order is made and stays unpaid. */
@RunWith(RobolectricTestRunner::class)
class CreditsPurchaseStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun buyingACreditsPackMakesAnUnpaidOrder() {
        driver.openMembershipCentre("13800000052").becomeMember()
        driver.clickTag("membership_credits_recharge")
        driver.awaitText("¥6")
        driver.clickTag("credits_purchase_agreement")
        driver.clickTag("credits_purchase_confirm")
        driver.await("order made") { driver.server.orders().takeIf { it.size == 2 } }
        // Alipay answers (here: not paid); the sheet is ready again and the balance is unchanged.
        driver.awaitText(driver.app.getString(R.string.credits_purchase_confirm))
        assertEquals(listOf("pro_month:PAID", "credits_100:UNPAID"), driver.server.orders())
        assertTrue("POST /api/v1/inAppPurchase/createAppPayment" in driver.server.requests)
    }
}
