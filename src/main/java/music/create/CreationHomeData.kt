package music.create

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The creation-home payload: the template cards offered on the Create page. A payload without
 * templates decodes as an empty list.
 */
@Serializable
@SerialName("com.fenridor.music.create.CreationHomeData")
internal data class CreationHomeData(
    val templates: List<CreationHomeTemplateVO> = emptyList(),
) {
    /**
     * Maps the cards to [CreationHomeTemplate]s, keeping the server's order. A card without a
     * prompt has nothing to fill the composer with and is dropped.
     */
    fun toTemplatesSection(): MappedCreationHomeCards {
        val mapped = templates.mapIndexedNotNull { index, card -> card.toTemplate(index) }
        return MappedCreationHomeCards(
            source = "templates",
            sourceCount = templates.size,
            templates = mapped,
            dropped = templates.size - mapped.size,
        )
    }
}

/** One template card as the server sends it; absent fields decode as null. */
@Serializable
@SerialName("com.fenridor.music.create.CreationHomeTemplateVO")
internal data class CreationHomeTemplateVO(
    val cardKey: String? = null,
    val templateId: String? = null,
    val title: String? = null,
    val prompt: String? = null,
    val musicMode: String? = null,
    val coverImageId: String? = null,
    val coverUrl: String? = null,
) {
    /**
     * Null when the prompt is blank. The card key falls back to the template id, then to the
     * card's position, so every mapped card has a key.
     */
    fun toTemplate(index: Int): CreationHomeTemplate? {
        val text = prompt?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val id = templateId?.trim()?.takeIf { it.isNotEmpty() }
        return CreationHomeTemplate(
            cardKey = cardKey?.trim()?.takeIf { it.isNotEmpty() } ?: id ?: "template_$index",
            templateId = id,
            title = title?.trim().orEmpty(),
            prompt = text,
            musicMode = musicMode?.trim().orEmpty(),
            coverImageId = coverImageId?.takeIf { it.isNotBlank() },
            coverUrl = coverUrl?.takeIf { it.isNotBlank() },
        )
    }
}
