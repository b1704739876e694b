/*
 * Plain value holder for a song share's landing URL template, identifiers and path.
 */
package community

data class SongShareLink(
    val landingUrlTemplate: String,
    val songBizId: String,
    val shareId: String,
    val landingPath: String,
)
