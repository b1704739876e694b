/*
 * Immutable value that holds a song's id and title, plus an optional cover URL and author
 * nickname, and exposes each through a getter.
 */
package app.download

data class SongDownloadTarget(
    private val songId: String,
    private val title: String,
    private val coverUrl: String?,
    private val authorNickname: String?
) {
    fun getAuthorNickname(): String? {
        return this.authorNickname
    }

    fun getCoverUrl(): String? {
        return this.coverUrl
    }

    fun getSongId(): String {
        return this.songId
    }

    fun getTitle(): String {
        return this.title
    }
}
