/*
 * Checks store names and opens the account subscription management page in a browser.
 */
package app.download

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.util.Locale

private val appleStores = setOf("APPLE", "APPLE_IAP", "APP_STORE")

/**
 * Trims and upper-cases the name before matching, so " apple_iap " matches and null does not.
 */
internal fun isAppleStore(store: String?): Boolean =
    store?.trim()?.uppercase(Locale.ROOT) in appleStores

internal fun openSubscriptionManagement(context: Context): Boolean {
    val intent =
        Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.apple.com/account/subscriptions"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // Returns false instead of throwing when no activity can open the page.
    return runCatching { context.startActivity(intent) }.isSuccess
}
