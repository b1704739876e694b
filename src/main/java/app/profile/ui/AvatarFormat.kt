/*
 * Value holder pairing a MIME type string with a file extension string.
 */
package app.profile.ui

internal data class AvatarFormat(
    val mime: String,
    val extension: String,
)
