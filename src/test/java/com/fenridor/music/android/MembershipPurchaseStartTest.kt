package com.fenridor.music.android

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Buying a membership with Alipay (J51): the order is made, nothing pays it, and the account stays a non-member. */
@RunWith(RobolectricTestRunner::class)
class MembershipPurchaseStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun payingAPlanMakesAnUnpaidOrderAndTheAppSaysSo() {
        driver.openMembershipCentre("13800000051")
        driver.clickTag("membership_agreement")
        driver.clickTag("membership_primary_action")
        // Alipay's SDK reaches neither its app nor its server here; its answer is shown.
        driver.awaitTag("hh_toast")
        driver.awaitText(driver.app.getString(R.string.membership_subscribe))
        assertEquals(listOf("pro_month:UNPAID"), driver.server.orders())
        driver.clickTag("membership_back")
        driver.clickTag("settings_membership_center")
        driver.awaitText("¥38")
        assertFalse("membership_identity_card" in driver.tags())
    }
}
