package song.content

import app.share.result.Result2

/** Source of play template details; PlayTemplateRepository fetches them and PlayTemplateCache caches them. */
interface EditTypeMapper {
    /** Success(null) when the id is blank or the template has no usable detail. */
    suspend fun fetchDetail(templateBizId: String): Result2<PlayTemplateDetail?>
}
