package com.fenridor.music.android

import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The credits balance and history (J53), opened from the member's credits in the membership centre. */
@RunWith(RobolectricTestRunner::class)
class CreditsDetailStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun creditsDetailShowsTheBalanceAndItsRecords() {
        driver.openMembershipCentre("13800000053").becomeMember()
        driver.clickTag("membership_credits_recharge")
        driver.clickTag("credits_purchase_agreement")
        driver.clickTag("credits_purchase_confirm")
        driver.await("order made") { driver.server.orders().takeIf { it.size == 2 } }
        driver.awaitText(driver.app.getString(R.string.credits_purchase_confirm))
        // Paid by the test: the pack's credits are recorded.
        driver.server.markPaid()
        driver.clickTag("credits_purchase_close")
        driver.clickTag("membership_card_credits")
        driver.awaitTag("credits_detail_record")
        driver.awaitText("+100")
        driver.awaitText("100")
    }
}
