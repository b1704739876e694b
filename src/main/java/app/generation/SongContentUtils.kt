/*
 * Helpers that treat a nullable flag as set only when it is exactly true, and wrap a play
 * template's biz id and type into a ContentRef.
 */
package app.generation

import music.create.ContentRef
import song.content.PlayTemplateDetail

internal object SongContentUtils {

    fun isTrue(value: Boolean?): Boolean = isTrueFlag(value)

    fun toContentRef(template: PlayTemplateDetail): ContentRef = buildContentRef(template)
}

private fun isTrueFlag(value: Boolean?): Boolean {
    return value == true
}

private fun buildContentRef(template: PlayTemplateDetail): ContentRef {
    return ContentRef(template.templateBizId, template.templateType)
}
