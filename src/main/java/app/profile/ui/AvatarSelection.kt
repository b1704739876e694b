/*
 * Holds a picked image's URI, raw bytes, MIME type and file extension.
 */
package app.profile.ui

import android.net.Uri

internal data class AvatarSelection(
    val uri: Uri,
    val bytes: ByteArray,
    val mime: String,
    val extension: String
)
