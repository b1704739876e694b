package billing

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import com.russhwolf.settings.Settings
import app.network3.HashUtils

/**
 * Keeps Google purchase contexts per flavor and user pair in Settings, with every public call
 * working only on the partition chosen by setPartition.
 */
class GooglePurchaseContextStore(
    private val settings: Settings,
) {
    @Serializable
    private data class ConfirmedToken(
        val purchaseTokenHash: String,
        val productType: String,
    )

    /**
     * Persisted JSON shape; loadPartition discards anything whose schemaVersion is not 1.
     */
    @Serializable
    private data class StoredPartition(
        val schemaVersion: Int = 1,
        val active: GooglePurchaseContext? = null,
        val tokenBound: List<GooglePurchaseContext> = emptyList(),
        val confirmedTokens: List<ConfirmedToken> = emptyList(),
    )

    private data class Partition(
        val flavor: String,
        val userId: String,
    ) {
        /**
         * Flavor and userId are joined with a NUL character before hashing, so ("a", "bc") and
         * ("ab", "c") get different keys.
         */
        val key = "google.purchase.context." + HashUtils.sha256Hex("$flavor\u0000$userId")
    }

    companion object {
        private val json = Json { configureJson() }

        private fun JsonBuilder.configureJson() {
            // Extra fields in stored JSON are ignored instead of failing decoding.
            ignoreUnknownKeys = true
        }
    }

    private var current: Partition? = null

    fun setPartition(
        flavor: String,
        userId: String,
    ) {
        val normalizedFlavor = flavor.trim().takeIf(String::isNotEmpty)
        val normalizedUserId = userId.trim().takeIf(String::isNotEmpty)
        // A blank flavor or userId leaves no partition, so later calls return false, null or do
        // nothing.
        val next = if (normalizedFlavor != null && normalizedUserId != null) {
            Partition(normalizedFlavor, normalizedUserId)
        } else {
            null
        }
        val previous = current
        // Moving to a different partition clears only the old partition's active context; its
        // token-bound contexts and confirmed tokens stay stored. Setting the same pair again keeps
        // the active context because Partition uses data-class equality.
        if (previous != null && previous != next) clearActive(previous)
        current = next
    }

    fun setActiveContext(context: GooglePurchaseContext): Boolean {
        val partition = current ?: return false
        // The context's userId must match the partition's userId after trimming.
        if (context.userId.trim() != partition.userId) return false
        // Only a context without a token can be active; claimContext binds a token later.
        if (context.purchaseTokenHash != null) return false
        // Optional hashes, when present, must pass the same 64-hex-character check as token
        // hashes.
        context.oldPurchaseTokenHash?.let { if (normalizeTokenHash(it) == null) return false }
        context.obfuscatedAccountIdHash?.let { if (normalizeTokenHash(it) == null) return false }
        // Replaces any previous active context and stores the trimmed partition userId.
        savePartition(
            partition,
            loadPartition(partition).copy(active = context.copy(userId = partition.userId)),
        )
        return true
    }

    fun claimContext(purchaseTokenHash: String): GooglePurchaseContext? {
        val partition = current ?: return null
        val tokenHash = normalizeTokenHash(purchaseTokenHash) ?: return null
        // Binds the active context to the token and moves it into tokenBound.
        return promoteContext(partition, loadPartition(partition), tokenHash)
    }

    fun clearCurrent() {
        val partition = current ?: return
        clearActive(partition)
    }

    fun confirmToken(
        purchaseTokenHash: String,
        productType: String?,
    ): Boolean {
        val partition = current ?: return false
        val tokenHash = normalizeTokenHash(purchaseTokenHash) ?: return false
        val stored = loadPartition(partition)
        // Confirming a token drops its token-bound context, so it can no longer be read back from
        // storage.
        val tokenBound = stored.tokenBound.filterNot { it.purchaseTokenHash == tokenHash }
        // Type is trimmed and uppercased, so " subs" becomes "SUBS", and null or anything else
        // becomes "UNKNOWN".
        val normalizedType = when (productType?.trim()?.uppercase()) {
            "SUBS" -> "SUBS"
            "INAPP" -> "INAPP"
            else -> "UNKNOWN"
        }
        val confirmedToken = ConfirmedToken(tokenHash, normalizedType)
        val otherTypeTokens = stored.confirmedTokens
            .filter { it.purchaseTokenHash != tokenHash && it.productType != normalizedType }
        val sameTypeTokens = stored.confirmedTokens
            .filter { it.purchaseTokenHash != tokenHash && it.productType == normalizedType }
        // Only the latest 128 confirmed tokens of the same product type are kept.
        val confirmedTokens = otherTypeTokens + (sameTypeTokens + confirmedToken).takeLast(128)
        savePartition(
            partition,
            stored.copy(tokenBound = tokenBound, confirmedTokens = confirmedTokens),
        )
        return true
    }

    /** True when [purchaseTokenHash] was already confirmed in the current partition. */
    fun isTokenConfirmed(purchaseTokenHash: String): Boolean {
        val partition = current ?: return false
        val tokenHash = normalizeTokenHash(purchaseTokenHash) ?: return false
        // Confirmation is checked by hash alone; the product type does not matter.
        return loadPartition(partition).confirmedTokens.any { it.purchaseTokenHash == tokenHash }
    }

    fun logout() {
        val partition = current ?: return
        clearActive(partition)
        // Unlike clearCurrent, this also unsets the partition.
        current = null
    }

    private fun promoteContext(
        partition: Partition,
        stored: StoredPartition,
        purchaseTokenHash: String,
    ): GooglePurchaseContext? {
        val active = stored.active ?: return null
        val tokenContext = active.copy(purchaseTokenHash = purchaseTokenHash)
        // An existing entry for the same token is replaced by the new context at the end of the
        // list.
        val tokenBound = stored.tokenBound
            .filterNot { it.purchaseTokenHash == purchaseTokenHash }
            .plus(tokenContext)
        // Clearing active means a second claim returns null until a new active context is set.
        savePartition(partition, stored.copy(active = null, tokenBound = tokenBound))
        return tokenContext
    }

    private fun clearActive(partition: Partition) {
        savePartition(partition, loadPartition(partition).copy(active = null))
    }

    private fun loadPartition(partition: Partition): StoredPartition {
        val encoded = settings.getStringOrNull(partition.key) ?: return StoredPartition()
        val stored = runCatching {
            json.decodeFromString(StoredPartition.serializer(), encoded)
        }.getOrNull()
        // A decode failure or an unexpected schemaVersion deletes the stored entry and starts
        // empty.
        return if (stored?.schemaVersion == 1) {
            stored
        } else {
            removePartition(partition)
            StoredPartition()
        }
    }

    private fun savePartition(
        partition: Partition,
        value: StoredPartition,
    ) {
        // A partition with nothing left is removed from Settings instead of being written as an
        // empty record.
        if (value.active == null && value.tokenBound.isEmpty() && value.confirmedTokens.isEmpty()) {
            removePartition(partition)
        } else {
            settings.putString(
                partition.key,
                json.encodeToString(StoredPartition.serializer(), value),
            )
        }
    }

    private fun removePartition(partition: Partition) {
        settings.remove(partition.key)
    }

    private fun normalizeTokenHash(value: String): String? {
        // Lowercasing first lets uppercase hex pass. The result must be exactly 64 characters,
        // each 0-9 or a-f.
        val hash = value.trim().lowercase()
        return hash.takeIf { it.length == 64 && it.all { char -> char.isHex() } }
    }

    private fun Char.isHex(): Boolean = this in '0'..'9' || this in 'a'..'f'
}
