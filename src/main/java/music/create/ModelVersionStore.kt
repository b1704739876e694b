/*
 * Persists one model version string per user in Settings. Values are trimmed on read and on write,
 * and a blank value deletes the entry instead of being stored.
 */
package music.create

import com.russhwolf.settings.Settings

class ModelVersionStore(
    private val settings: Settings
) {
    /**
     * The user id is trimmed, so " u1 " and "u1" map to the same key.
     */
    private fun key(userId: String): String = "happyshrimp.create.model_version.${userId.trim()}"

    fun getModelVersion(userId: String): String? {
        val value = settings.getStringOrNull(key(userId))
        // A stored value that is empty or only whitespace reads back as null.
        return value?.trim()?.takeIf { it.isNotEmpty() }
    }

    fun setModelVersion(userId: String, version: String?) {
        val k = key(userId)
        val trimmed = version?.trim()
        // A null, empty or whitespace-only version removes the key rather than saving an empty
        // string.
        if (trimmed.isNullOrEmpty()) {
            settings.remove(k)
        } else {
            settings.putString(k, trimmed)
        }
    }
}
