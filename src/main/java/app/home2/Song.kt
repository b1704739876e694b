/*
 * Holds one song's display and playback data. id, title, artist, sub, src and lyrics are required,
 * the other fields default to null when unknown, and playCount defaults to zero.
 */
package app.home2

data class Song(
    val id: Int,
    val title: String,
    val artist: String,
    val sub: String,
    val src: String,
    val lyrics: List<String>,
    val coverUrl: String? = null,
    val audioUrl: String? = null,
    val songId: String? = null,
    val durationMs: Long? = null,
    val liked: Boolean? = null,
    val likeCount: Int? = null,
    val commentCount: Int? = null,
    val prompt: String? = null,
    val feedSubtitle: String? = null,
    val userId: String? = null,
    val ownerAvatarUrl: String? = null,
    val shareCount: Int? = null,
    val remixCount: Int? = null,
    val reuseCount: Int? = null,
    val createdAtMs: Long? = null,
    val playCount: Int = 0
)
