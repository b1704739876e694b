package com.fenridor.music.android

import android.content.Intent
import android.net.Uri

/**
 * Opens settings by its link, signs in with [phone] and opens the membership centre with a
 * Standard and a Professional plan and a 100-credit pack on offer.
 */
fun StartDriver.openMembershipCentre(phone: String): StartDriver {
    server.addPlan("std_month", "Standard monthly", "MEMBERSHIP", 1800, tier = "STANDARD")
    server.addPlan("pro_month", "Professional monthly", "MEMBERSHIP", 3800, tier = "PRO")
    server.addPlan("credits_100", "100 credits", "CREDITS", 600, credits = 100)
    launch(Intent(Intent.ACTION_VIEW, Uri.parse("happyshrimp://page?target=settings")))
    click(app.getString(R.string.agree_and_continue))
    signInOnCodeScreen(phone)
    clickTag("settings_membership_center")
    return this
}

/**
 * Buys the Professional plan in the membership centre; Alipay cannot pay here, so the test pays
 * the order, as only test code may. The centre is opened again and shows the member's page.
 */
fun StartDriver.becomeMember() {
    clickTag("membership_agreement")
    clickTag("membership_primary_action")
    await("order made") { server.orders().takeIf { it.isNotEmpty() } }
    awaitTag("hh_toast")
    server.markPaid()
    clickTag("membership_back")
    clickTag("settings_membership_center")
    awaitTag("membership_identity_card")
}
