/*
 * Describes a reference audio entry: a required ref plus optional ids, URLs, title, duration and
 * hidden flag, with hand-written value equality. equals and hashCode cover all nine properties in
 * the same order, so equal instances hash alike.
 */
package music.create

class ReferenceAudio (
    val ref: String,
    val hidden: Boolean?,
    val mediaId: String?,
    val songId: String?,
    val audioUrl: String?,
    val title: String?,
    val durationMs: Long?,
    val coverMediaId: String?,
    val coverUrl: String?
) {
    /**
     * Checks identity first, then type, then each property in declaration order, returning false
     * at the first mismatch; two nulls count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is ReferenceAudio) {
            return false
        }
        if (this.ref != other.ref) {
            return false
        }
        if (this.hidden != other.hidden) {
            return false
        }
        if (this.mediaId != other.mediaId) {
            return false
        }
        if (this.songId != other.songId) {
            return false
        }
        if (this.audioUrl != other.audioUrl) {
            return false
        }
        if (this.title != other.title) {
            return false
        }
        if (this.durationMs != other.durationMs) {
            return false
        }
        if (this.coverMediaId != other.coverMediaId) {
            return false
        }
        if (this.coverUrl != other.coverUrl) {
            return false
        }
        return true
    }

    /**
     * Starts from ref and folds in each later property as 31 * hash + its hashCode, with Int
     * overflow wrapping silently. A null property adds 0, so a null hidden gives 31 *
     * ref.hashCode().
     */
    override fun hashCode(): Int {
        var hash : Int = this.ref.hashCode()
        hash = 31 * hash + this.hidden.hashCode()
        hash = 31 * hash + this.mediaId.hashCode()
        hash = 31 * hash + this.songId.hashCode()
        hash = 31 * hash + this.audioUrl.hashCode()
        hash = 31 * hash + this.title.hashCode()
        hash = 31 * hash + this.durationMs.hashCode()
        hash = 31 * hash + this.coverMediaId.hashCode()
        hash = 31 * hash + this.coverUrl.hashCode()
        return hash
    }

    /**
     * The printed label GenerationReferenceAudio differs from the class name, so logs and test
     * output show that name.
     */
    override fun toString(): String {
        return "GenerationReferenceAudio(ref=$ref, hidden=$hidden, mediaId=$mediaId, songId=$songId, audioUrl=$audioUrl, title=$title, durationMs=$durationMs, coverMediaId=$coverMediaId, coverUrl=$coverUrl)"
    }
}
