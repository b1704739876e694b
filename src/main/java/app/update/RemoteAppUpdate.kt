/*
 * Holds the fields of one app update manifest as immutable values, with title as the only nullable
 * field.
 */
package app.update

data class RemoteAppUpdate(
    val schemaVersion: Int,
    val enabled: Boolean,
    val versionName: String,
    val versionCode: Int,
    val publishedAt: String,
    val downloadUrl: String,
    val forceUpdate: Boolean,
    val title: String?,
    val changelog: List<String>,
)
