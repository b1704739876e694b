/*
 * Sets up billing for the mainland flavor. It installs an AlipayPaymentProvider in the billing
 * bridge and reads the Alipay flags from one remote-config namespace. It then hands them, with the
 * Alipay channel, to the app's billing initialization.
 */
package app.alipay

import android.app.Application
import app.AppServices
import app.billing.BillingBridge
import app.billing2.InAppPurchaseCapabilities
import app.billing2.PurchaseChannel
import app.log.Logger
import app.orange.RemoteConfig
import resources.R

/**
 * `initializeBilling` — mainland flavor (Alipay).
 */
object FlavorBillingSetup {

    fun initialize(application: Application) {
        Logger.d("FlavorBillingSetup", "initialize: flavor=mainland (mainland, Alipay)")
        // The bridge is set before initializeBilling, so it already holds the Alipay provider when
        // that call runs.
        BillingBridge.installImpl(AlipayPaymentProvider())
        val flags = BillingConfigParser.parseConfig(RemoteConfig.getAll(namespace = "happyMusicAndroid"))
        // Remote flags only decide whether the channel, subscriptions and credit purchases are
        // live; support for subscriptions and credit packs is fixed to true.
        AppServices.instance.initializeBilling(
            context = application,
            inAppPurchaseCapabilities =
                InAppPurchaseCapabilities(
                    channel = PurchaseChannel.Alipay,
                    isChannelLiveByRemoteConfig = flags.alipayEnabled,
                    isSubscriptionPurchaseLive = flags.subscriptionsEnabled,
                    isCreditsPurchaseLive = flags.creditsEnabled,
                    supportsSubscriptions = true,
                    supportsCreditsPacks = true,
                    fallbackMessage =
                        application.getString(R.string.inapppurchase_mainland_web_manual, "www.musicapp.example"),
                ),
            flavor = "mainland",
        )
    }
}
