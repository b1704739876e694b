/*
 * Parses and validates the remote update JSON into RemoteAppUpdate, decides whether an update is
 * available and whether to prompt for it, computes download percentages, and checks that a file
 * holds an AndroidManifest.xml zip entry. Parsing throws on bad input, while the other functions
 * return values.
 */
package app.update

import java.io.File
import java.net.URI
import java.net.URISyntaxException
import java.util.zip.ZipFile
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

fun isValidApk(file: File): Boolean {
    return hasManifestEntry(file)
}

fun percentOf(
    downloadedBytes: Long,
    totalBytes: Long,
): Int? {
    // Zero or negative totals give null instead of dividing by zero; for example, 512 of 2048
    // bytes gives 25, and any overshoot past the total is capped at 100.
    if (totalBytes <= 0) return null
    return ((downloadedBytes.toDouble() / totalBytes.toDouble()) * 100.0)
        .toInt()
        .coerceIn(0, 100)
}

/**
 * True only on a false-to-true edge.
 */
fun isStateTransition(previous: Boolean, current: Boolean): Boolean {
    return !previous && current
}

private fun hasManifestEntry(file: File): Boolean {
    // A file that cannot be opened as a zip, such as a truncated download, yields false instead of
    // throwing.
    return runCatching {
        ZipFile(file).use { zip ->
            zip.getEntry("AndroidManifest.xml") != null
        }
    }.getOrDefault(false)
}

@Throws(URISyntaxException::class)
fun parseUpdateInfo(raw: String): RemoteAppUpdate {
    // Strip a leading byte-order mark before parsing
    val json = Json.parseToJsonElement(raw.trimStart('\uFEFF')).jsonObject
    // A missing schemaVersion fails through error, and any value other than 1 fails the require
    // below.
    val schemaVersion = json["schemaVersion"]?.jsonPrimitive?.intOrNull
        ?: error("schemaVersion is required")
    require(schemaVersion == 1) { "Unsupported schemaVersion: $schemaVersion" }
    val versionCode = json["versionCode"]?.jsonPrimitive?.intOrNull
        ?: error("versionCode is required")
    require(versionCode > 0) { "versionCode must be positive" }

    val downloadUrl = requireString(json, "downloadUrl").also { value ->
        val uri = URI(value)
        // The scheme check ignores case, so HTTPS passes, and relative URLs fail because they have
        // no host.
        require(!uri.host.isNullOrBlank() && uri.scheme?.lowercase() in setOf("http", "https")) {
            "downloadUrl must be an absolute HTTP(S) URL"
        }
    }
    // Empty entries are dropped before the cap, so up to 20 non-empty trimmed lines are kept.
    val changelog = json["changelog"]?.jsonArray
        ?.mapNotNull { it.jsonPrimitive.contentOrNull?.trim()?.takeIf(String::isNotEmpty) }
        ?.take(20)
        ?: emptyList()
    return RemoteAppUpdate(
        schemaVersion = schemaVersion,
        enabled = json["enabled"]?.jsonPrimitive?.booleanOrNull ?: true,
        versionName = requireString(json, "versionName"),
        versionCode = versionCode,
        publishedAt = requireString(json, "publishedAt"),
        downloadUrl = downloadUrl,
        forceUpdate = json["forceUpdate"]?.jsonPrimitive?.booleanOrNull ?: false,
        title = json["title"]?.jsonPrimitive?.contentOrNull?.trim()?.takeIf(String::isNotEmpty),
        changelog = changelog,
    )
}

private fun requireString(json: JsonObject, key: String): String {
    // Null or whitespace-only values trim to empty and fail the check.
    return json[key]?.jsonPrimitive?.contentOrNull?.trim().orEmpty().also {
        require(it.isNotEmpty()) { "$key is required" }
    }
}

fun isUpdateAvailable(
    update: RemoteAppUpdate,
    currentVersionCode: Int,
    partialVersionCode: Int,
    partialBytes: Long,
    totalBytes: Long,
    ignored: Boolean,
): Boolean {
    // This is checked first, so a forced update is offered even when it is ignored or not newer.
    if (update.forceUpdate) return true
    if (ignored) return false
    if (currentVersionCode >= update.versionCode) return false
    // A partial file of the same version that is larger than the expected total suppresses the
    // update; for example, 6000 partial bytes against a 5000-byte total gives false.
    if (
        partialVersionCode == update.versionCode &&
        totalBytes < partialBytes
    ) {
        return false
    }
    return true
}

/**
 * Whether the prompt for this update is shown: always when [bypassGate] is set or the update is
 * forced; otherwise not for the skipped version, nor for the snoozed version before [snoozedUntil].
 */
fun RemoteAppUpdate.shouldPresent(
    skippedVersionCode: Int,
    snoozedVersionCode: Int,
    snoozedUntil: Long,
    now: Long,
    bypassGate: Boolean,
): Boolean {
    if (bypassGate || forceUpdate) return true
    if (versionCode == skippedVersionCode) return false
    // The snooze ends exactly at snoozedUntil, so when now equals it, the prompt is shown.
    return !(versionCode == snoozedVersionCode && now < snoozedUntil)
}
