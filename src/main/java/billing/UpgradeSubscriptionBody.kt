/*
 * Request body carrying one required targetPlanCode, which must be present when decoded because it
 * has no default.
 */
package billing

import kotlinx.serialization.Serializable

@Serializable
data class UpgradeSubscriptionBody(
    val targetPlanCode: String,
)
