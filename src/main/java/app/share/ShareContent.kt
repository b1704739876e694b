/*
 * Defines the closed set of payloads a share can carry. Music and UnsignedMusicVideo have
 * identical fields and differ only by type. SignedMusicVideo adds album metadata, hashes and a
 * signature, and Webpage holds a single URL.
 */
package app.share

internal sealed interface ShareContent {
    data class Music(
        val musicUrl: String,
        val musicDataUrl: String,
        val singerName: String,
        val durationMilliseconds: Int,
        val identification: String,
    ) : ShareContent

    data class UnsignedMusicVideo(
        val musicUrl: String,
        val musicDataUrl: String,
        val singerName: String,
        val durationMilliseconds: Int,
        val identification: String,
    ) : ShareContent

    /**
     * hdAlbumThumbFilePath is the only nullable field across all four payloads.
     */
    data class SignedMusicVideo(
        val title: String,
        val description: String,
        val musicUrl: String,
        val musicDataUrl: String,
        val singerName: String,
        val durationMilliseconds: Int,
        val albumName: String,
        val musicGenre: String,
        val issueDate: Long,
        val identification: String,
        val thumbDataHash: String,
        val hdAlbumThumbFileHash: String,
        val hdAlbumThumbFilePath: String?,
        val messageSignature: String,
    ) : ShareContent

    data class Webpage(val webpageUrl: String) : ShareContent
}
