/*
 * Holds one serializable field, activityCode; with no default, decoding fails when it is absent.
 */
package billing

import kotlinx.serialization.Serializable

@Serializable
internal data class GrantBody(
    val activityCode: String,
)
