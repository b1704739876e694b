package feed

/** 可直接进入播放流程的热门模板条目。 */
data class PopularTemplate(
    val slotId: String,
    val title: String,
    val coverUrl: String?,
    val templateBizId: String?,
    val templateType: String?,
    val templateConfig: PopularTemplateConfig?,
    val song: SongDetail?,
    val sortOrder: Int
)
