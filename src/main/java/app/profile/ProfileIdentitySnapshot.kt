/*
 * JSON-serialized identity record; missing avatar fields decode as null and 0.
 */
package app.profile

import kotlinx.serialization.Serializable

@Serializable
internal data class ProfileIdentitySnapshot(
    val accountId: String,
    val nickname: String,
    val avatarUrl: String? = null,
    val avatarRevision: Long = 0L,
)
