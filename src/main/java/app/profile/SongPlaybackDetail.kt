/*
 * Holds one song's media, text and creator fields, with hand-written value equality, hashing and
 * string form over all fifteen properties. equals and hashCode use the same fields, so equal
 * instances hash alike and work as set members or map keys.
 */
package app.profile

class SongPlaybackDetail(
    val songId: String,
    val title: String?,
    val prompt: String?,
    val lyrics: String?,
    val coverUrl: String?,
    val coverMediaId: String?,
    val audioUrl: String?,
    val audioMediaId: String?,
    val durationMs: Long?,
    val creatorUserId: String?,
    val creatorNickname: String?,
    val creatorAvatarUrl: String?,
    val trigger: String?,
    val timedLyrics: List<*>?,
    val instrumental: Boolean?,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The class is final, so only another SongPlaybackDetail can compare equal.
        if (other !is SongPlaybackDetail) return false
        // timedLyrics is compared with the list's own equals, so for standard lists two distinct
        // lists with equal elements in the same order match.
        return songId == other.songId &&
            title == other.title &&
            prompt == other.prompt &&
            lyrics == other.lyrics &&
            coverUrl == other.coverUrl &&
            coverMediaId == other.coverMediaId &&
            audioUrl == other.audioUrl &&
            audioMediaId == other.audioMediaId &&
            durationMs == other.durationMs &&
            creatorUserId == other.creatorUserId &&
            creatorNickname == other.creatorNickname &&
            creatorAvatarUrl == other.creatorAvatarUrl &&
            trigger == other.trigger &&
            timedLyrics == other.timedLyrics &&
            instrumental == other.instrumental
    }

    /**
     * hashCode covers exactly the fields that equals checks, so any two equal objects give the
     * same hash.
     */
    override fun hashCode(): Int {
        // songId is non-null and is hashed directly. Every later field multiplies the running
        // value by 31 before adding its hash, or 0 for null, so swapping the title and prompt
        // values changes the result.
        var result = songId.hashCode()
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (prompt?.hashCode() ?: 0)
        result = 31 * result + (lyrics?.hashCode() ?: 0)
        result = 31 * result + (coverUrl?.hashCode() ?: 0)
        result = 31 * result + (coverMediaId?.hashCode() ?: 0)
        result = 31 * result + (audioUrl?.hashCode() ?: 0)
        result = 31 * result + (audioMediaId?.hashCode() ?: 0)
        result = 31 * result + (durationMs?.hashCode() ?: 0)
        result = 31 * result + (creatorUserId?.hashCode() ?: 0)
        result = 31 * result + (creatorNickname?.hashCode() ?: 0)
        result = 31 * result + (creatorAvatarUrl?.hashCode() ?: 0)
        result = 31 * result + (trigger?.hashCode() ?: 0)
        result = 31 * result + (timedLyrics?.hashCode() ?: 0)
        result = 31 * result + (instrumental?.hashCode() ?: 0)
        return result
    }

    /**
     * Every field is printed in full, including the whole lyrics and the timedLyrics list.
     */
    override fun toString(): String =
        "SongPlaybackDetail(songId=$songId, title=$title, prompt=$prompt, lyrics=$lyrics, " +
            "coverUrl=$coverUrl, coverMediaId=$coverMediaId, audioUrl=$audioUrl, audioMediaId=$audioMediaId, " +
            "durationMs=$durationMs, creatorUserId=$creatorUserId, creatorNickname=$creatorNickname, " +
            "creatorAvatarUrl=$creatorAvatarUrl, trigger=$trigger, timedLyrics=$timedLyrics, " +
            "instrumental=$instrumental)"
}
