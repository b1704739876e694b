/*
 * Decides whether a user id appears in a JSON whitelist. isUserWhitelisted trims the id and passes
 * the raw text to parseWhitelist. That function finds the userIds array, at top level or via
 * resolveUserIdsSection, and returns its trimmed entries with duplicates removed, in first-seen
 * order, or null if the input is invalid. A null result makes every id count as not whitelisted.
 */
package music.create

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal object UserWhitelist {
    val defaultUserIdsJson: String = """
{
  "userIds": [
    "100000000001",
    "100000000002",
    "100000000003",
    "100000000004",
    "100000000005",
    "100000000006",
    "100000000007",
    "100000000008",
    "100000000009",
    "100000000010",
    "100000000011",
    "100000000012"
  ]
}
    """.trimIndent()
    fun isUserWhitelisted(
        userId: String,
        rawWhitelist: String,
    ): Boolean {
        // A blank id is rejected before any parsing; " 42 " matches an entry "42".
        val normalizedUserId = userId.trim().takeIf { it.isNotEmpty() } ?: return false
        return parseWhitelist(rawWhitelist)?.contains(normalizedUserId) == true
    }

    // Returns null when the input is malformed or any entry is not a non-blank string.
    fun parseWhitelist(rawWhitelist: String): List<String>? {
        // An empty array gives an empty list rather than null.
        val userIdsJson = runCatching { Json.parseToJsonElement(rawWhitelist) }
            .getOrNull()
            ?.let { it as? JsonObject }
            ?.let(::resolveUserIdsSection)
            ?.get("userIds")
            ?.let { it as? JsonArray }
            ?: return null
        val userIds = mutableListOf<String>()
        val seen = mutableSetOf<String>()
        userIdsJson.forEach { element ->
            val primitive = element as? JsonPrimitive ?: return null
            if (!primitive.isString) {
                return null
            }
            val normalized = primitive.content.trim().takeIf { it.isNotEmpty() } ?: return null
            // A false result from add marks a duplicate after trimming, so ["1", " 1 "] gives
            // ["1"].
            if (seen.add(normalized)) {
                userIds += normalized
            }
        }
        return userIds
    }

    // Accepts either a top-level "userIds" object or one nested under settings.modelVersionWhitelist.
    private fun resolveUserIdsSection(root: JsonObject): JsonObject? {
        // If a top-level userIds key exists, it is used even when it is not an array, and any
        // nested settings section is then ignored.
        if (root.containsKey("userIds")) {
            return root
        }

        val settings = root["settings"] as? JsonObject ?: return null
        return settings["modelVersionWhitelist"] as? JsonObject
    }
}
