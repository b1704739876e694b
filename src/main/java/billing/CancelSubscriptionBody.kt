/*
 * Holds one serializable field, subscriptionBizId; with no default, decoding fails when it is
 * absent.
 */
package billing

import kotlinx.serialization.Serializable

@Serializable
internal data class CancelSubscriptionBody(
    val subscriptionBizId: String,
)
