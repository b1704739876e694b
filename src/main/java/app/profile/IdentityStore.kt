/*
 * Stores one profile identity per account as JSON in key-value settings, under a key built from
 * the trimmed account id. A blank id makes load return null and save return without writing.
 */
package app.profile

import kotlinx.serialization.json.Json
import com.russhwolf.settings.Settings

internal class IdentityStore(private val settings: Settings) {
    private fun identityKey(accountId: String) = "identity.v1.$accountId"

    fun load(accountId: String): ProfileIdentitySnapshot? {
        val normalizedAccountId = accountId.trim().takeIf { it.isNotEmpty() } ?: return null
        val raw = settings.getStringOrNull(identityKey(normalizedAccountId)) ?: return null
        // Undecodable JSON, or a stored accountId that differs from the requested one, yields null
        // instead of an exception.
        return runCatching {
            json.decodeFromString<ProfileIdentitySnapshot>(raw)
        }.getOrNull()?.takeIf { it.accountId == normalizedAccountId }
    }

    fun save(
        accountId: String,
        nickname: String,
        avatarUrl: String?,
        avatarRevision: Long,
    ) {
        val normalizedAccountId = accountId.trim().takeIf { it.isNotEmpty() } ?: return
        // A blank avatar URL is stored as null and a negative revision as 0, so -3 becomes 0.
        val snapshot = ProfileIdentitySnapshot(
            accountId = normalizedAccountId,
            nickname = nickname.trim(),
            avatarUrl = avatarUrl?.trim()?.takeIf { it.isNotEmpty() },
            avatarRevision = avatarRevision.coerceAtLeast(0L),
        )
        settings.putString(identityKey(normalizedAccountId), json.encodeToString(snapshot))
    }

    private companion object {
        val json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }
    }
}
