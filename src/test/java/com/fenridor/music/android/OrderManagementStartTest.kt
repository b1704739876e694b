package com.fenridor.music.android

import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Order history (empty, then a membership) and cancelling auto-renewal (J54), from settings → Order management. */
@RunWith(RobolectricTestRunner::class)
class OrderManagementStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun ordersListTheMembershipAndCancellingRenewalShowsItCancelled() {
        driver.openMembershipCentre("13800000054")
        // No orders yet: the empty state says so.
        driver.clickTag("membership_back")
        driver.clickTag("settings_order_management")
        driver.awaitText(driver.app.getString(R.string.empty_orders))
        driver.clickTag("order_management_back")
        driver.clickTag("settings_membership_center")
        driver.becomeMember()
        driver.clickTag("membership_back")
        driver.clickTag("settings_order_management")
        driver.awaitText("Professional monthly")
        driver.awaitText(driver.app.getString(R.string.status_running))
        driver.clickTag("order_cancel_sub-1")
        driver.awaitTag("subscription_cancel_retention_dialog")
        driver.clickTag("subscription_cancel_confirm")
        // Cancelled: the membership stays in force until it ends, with no next charge and nothing left to cancel.
        driver.awaitText(driver.app.getString(R.string.expiry_date_line, "").trimEnd())
        assertFalse(driver.app.getString(R.string.cancel_subscription) in driver.texts())
        assertTrue("POST /api/v1/inAppPurchase/cancelSubscription" in driver.server.requests)
    }
}
