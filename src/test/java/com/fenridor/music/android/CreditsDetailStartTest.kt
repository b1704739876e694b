package com.fenridor.music.android

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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

/**
 * The credits history past its first page (J53, its own process): 47 records, 20 a page; a finger
 * scrolling the sheet's list to its end brings the older pages, down to the oldest.
 */
@RunWith(RobolectricTestRunner::class)
class CreditsHistoryPagingStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun scrollingToTheEndShowsTheOldestRecord() {
        val phone = "13800000153"
        driver.openMembershipCentre(phone).becomeMember()
        (1..47).forEach { driver.server.addCreditRecord(phone, it) }
        driver.clickTag("membership_card_credits")
        driver.awaitText("+47")
        val sheet = driver.windowOf("credits_detail_records")
        var swipes = 0
        while ("+1" !in driver.texts() && swipes++ < 40) driver.swipe(0.5f, 0.85f, 0.5f, 0.45f, window = sheet)
        assertTrue(driver.texts().toString(), "+1" in driver.texts())
        assertEquals(listOf(0L, 20L, 40L), driver.server.bodiesOf("POST /api/v1/credits/records").map { it["offset"].toString().toLong() }.distinct())
    }
}
