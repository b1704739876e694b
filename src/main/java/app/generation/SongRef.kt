/*
 * Immutable reference to a song: a display name plus optional cover, token and identifiers, and a
 * provenance that defaults to OwnedPrivate.
 */
package app.generation

data class SongRef(
    val name: String,
    val coverUrl: String? = null,
    val refToken: String? = null,
    val mediaId: String? = null,
    val songId: String? = null,
    val generationSource: String? = null,
    val sourceSongId: String? = null,
    val provenance: ContentVisibility = ContentVisibility.OwnedPrivate,
) {
    /**
     * Output is labelled Ref, not SongRef, and lists all eight fields.
     */
    override fun toString(): String =
        "Ref(name=$name, coverUrl=$coverUrl, refToken=$refToken, mediaId=$mediaId, songId=$songId" +
            ", generationSource=$generationSource, sourceSongId=$sourceSongId, provenance=$provenance)"
}
