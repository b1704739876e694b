/*
 * Describes one serialized feed slot and converts it into a banner, template or section item.
 * Activity conversion needs the ACTIVITY type, and template conversion needs MUSIC_TEMPLATE and
 * keeps a result only if some identifying field is present. Section conversion applies to any
 * slot. The converters turn blank optional strings into null before building their items.
 */
package feed

import kotlinx.serialization.Serializable

@Serializable
data class SlotView(
    val slotId: String = "",
    val moduleType: String = "",
    val refId: String? = null,
    val title: String = "",
    val coverUrl: String? = null,
    val description: String? = null,
    val songCount: Int = 0,
    val sortOrder: Int = 0,
    val moodTags: List<String> = emptyList(),
    val playMode: String? = null,
    val previewSongs: List<SongView> = emptyList(),
    val seeMore: SeeMoreView? = null,
    val activity: ActivityView? = null,
    val song: SongView? = null,
    val playTemplate: PlayTemplateView? = null,
) {
    /**
     * appEnabled must be exactly true, so null counts as disabled; the label uses the trimmed
     * activity name, or the trimmed slot title when that name is blank.
     */
    fun buildActivityItem(): OperationsBanner? {
        return activity?.takeIf { m ->
            moduleType == "ACTIVITY" && m.appEnabled == true && m.appCoverUrl.orEmpty().trim().isNotEmpty()
        }?.let { m ->
            OperationsBanner(
                id = slotId,
                imageUrl = m.appCoverUrl.orEmpty().trim(),
                label = m.activityName.trim().ifEmpty { title.trim() },
                appUrl = m.appUrl?.trim()?.takeIf { v -> v.isNotEmpty() },
            )
        }
    }

    fun buildTemplateItem(): PopularTemplate? {
        if (moduleType != "MUSIC_TEMPLATE") return null
        // A song with a blank songId is dropped rather than converted, which leaves song null.
        val songDetail = song?.takeIf { item -> item.songId.isNotBlank() }?.toSongDetail()
        val template =
            PopularTemplate(
                slotId = slotId,
                title = title.trim(),
                coverUrl = coverUrl?.trim()?.takeIf { value -> value.isNotEmpty() },
                templateBizId = playTemplate?.templateBizId?.trim()?.takeIf { value -> value.isNotEmpty() },
                templateType = playTemplate?.templateType?.trim()?.takeIf { value -> value.isNotEmpty() },
                templateConfig = playTemplate?.templateConfig?.toTemplateConfig(),
                song = songDetail,
                sortOrder = sortOrder,
            )
        // A template with no id, title, cover or song has nothing to show.
        return template.takeIf { item ->
            item.slotId.isNotBlank() ||
                item.title.isNotEmpty() ||
                item.coverUrl != null ||
                item.song != null
        }
    }

    /**
     * Never returns null: a blank refId or cover becomes null, and a missing cover falls back to
     * the first preview song's cover. For example, coverUrl " " with previews [a, b] takes a's
     * cover if it is non-blank. The title is kept untrimmed.
     */
    fun buildSectionItem(): RankBanner {
        val previews = previewSongs.map { it.toSongDetail() }
        return RankBanner(
            slotId = slotId,
            refId = refId?.takeIf { it.isNotBlank() },
            title = title,
            coverUrl = coverUrl?.takeIf { it.isNotBlank() } ?: previews.firstOrNull()?.coverUrl?.takeIf { it.isNotBlank() },
            previewSongs = previews,
            moduleType = moduleType,
            sortOrder = sortOrder,
            seeMore = SeeMoreMapper.toSectionSeeMore(seeMore),
            subtitle = description?.trim()?.takeIf { it.isNotEmpty() },
        )
    }
}
