/*
 * Pairs the raw manifest text with the isOrangeReady flag.
 */
package app.update

data class AppUpdateManifestSnapshot(
    val rawManifest: String,
    val isOrangeReady: Boolean
)
