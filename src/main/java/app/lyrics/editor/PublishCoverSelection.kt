/*
 * Groups raw bytes with their MIME type and file extension.
 */
package app.lyrics.editor

data class PublishCoverSelection(
    val bytes: ByteArray,
    val mime: String,
    val fileExtension: String
)
