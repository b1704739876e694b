/*
 * Turns a serialized share payload into a SongShareLink by filling placeholders in a landing URL
 * template.
 */
package community

import kotlinx.serialization.Serializable

@Serializable
internal data class ShareDto(
    val landingUrlTemplate: String = "",
    val params: ShareParamsDto? = null,
) {
    fun toShareInfo(fallbackSongId: String): SongShareLink {
        // A missing or blank songBizId falls back to the caller's song id.
        val songBizId = params?.songBizId.orEmpty().ifBlank { fallbackSongId }
        val shareId = params?.shareId.orEmpty()
        // A blank template falls back to the default, e.g. songBizId s1 and shareId x9 give
        // /share/song/s1?shareId=x9.
        val template = landingUrlTemplate.ifBlank { "/share/song/{songBizId}?shareId={shareId}" }
        val landingUrl = template
            .replace("{songBizId}", songBizId)
            .replace("{shareId}", shareId)
        return SongShareLink(
            landingUrlTemplate = template,
            songBizId = songBizId,
            shareId = shareId,
            landingPath = landingUrl,
        )
    }
}
