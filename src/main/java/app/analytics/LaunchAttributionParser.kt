/*
 * Turns a launch URI's query parameters into a LaunchAttribution. fromUri wraps the Uri as a key
 * lookup, and parse tries several alias keys per field in order, keeping the first value that is
 * non-empty after trimming.
 */
package app.analytics

import android.net.Uri

internal fun fromUri(uri: Uri?): LaunchAttribution = parseUri(uri)

/**
 * A null uri, or a lookup that throws, yields null for every key, so all three fields come out
 * null.
 */
private fun parseUri(uri: Uri?): LaunchAttribution = parse { name ->
    if (uri != null) runCatching { uri.getQueryParameter(name) }.getOrNull() else null
}

/**
 * 从查询参数解析启动归因：每项取候选键中首个非空白的值；
 * sourceSongId 为多值时只取第一个逗号前的部分。
 */
internal fun parse(queryParameter: (String) -> String?): LaunchAttribution {
    fun firstNonBlank(vararg keys: String): String? =
        keys.firstNotNullOfOrNull { key -> queryParameter(key)?.trim()?.takeIf(String::isNotEmpty) }

    val launchSource = firstNonBlank("launch_source", "launchSource", "entry", "creation_entry")
    // With source_song_id=" 12 , 34" the result is "12". A value like ",34" becomes null, because
    // the first non-blank key has already been chosen and later keys are not tried.
    val sourceSongId = firstNonBlank("sourceSongId", "source_song_id", "source_song_ids")
        ?.substringBefore(',')
        ?.trim()
        ?.takeIf(String::isNotEmpty)
    val shareId = firstNonBlank("shareId", "share_id")
    return LaunchAttribution(
        launchSource = launchSource,
        sourceSongId = sourceSongId,
        shareId = shareId,
    )
}
