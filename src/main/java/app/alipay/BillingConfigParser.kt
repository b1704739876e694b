/*
 * Turns a remote-config string map into three Alipay feature flags, each enabled when its key is
 * absent.
 */
package app.alipay

internal object BillingConfigParser {

    fun parseConfig(configs: Map<String, String>): AlipayFlags =
        AlipayFlags(
            alipayEnabled = configs.readFlag("enable_billing_alipay", fallback = true),
            subscriptionsEnabled =
                configs.readFlag("enable_billing_alipay_subscriptions", fallback = true),
            creditsEnabled = configs.readFlag("enable_billing_alipay_credits", fallback = true),
        )

    private fun Map<String, String>.readFlag(key: String, fallback: Boolean): Boolean =
        when {
            // A present key counts as true only for the exact text "true"; values such as "TRUE",
            // "1" or "" give false, not the fallback.
            containsKey(key) -> this[key]?.toBooleanStrictOrNull() ?: false
            else -> fallback
        }
}
