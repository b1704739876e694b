package music.create

/**
 * Builds a [RecreateComposerPrefill] from a bound template or from a [RecreateRecipe].
 */
public object TemplateMapper {

    /**
     * Binds [templateBizId] + [templateType] with the trimmed [presetInfo] as prompt and the optional
     * [lyrics]. Returns `null` when the id or the type is blank. Custom mode is on when lyrics are given.
     */
    public fun createTemplate(
        templateBizId: String,
        templateType: String,
        presetInfo: String = "",
        lyrics: String? = null,
    ): RecreateComposerPrefill? {
        // Trimming first means an id or type of only whitespace counts as blank and yields null.
        val id = templateBizId.trim()
        val type = templateType.trim()
        if (id.isEmpty() || type.isEmpty()) return null
        // Null or whitespace-only lyrics become an empty string, which leaves custom mode off.
        val resolvedLyrics = lyrics?.trim().orEmpty()
        return RecreateComposerPrefill(
            prompt = presetInfo.trim(),
            lyrics = resolvedLyrics,
            instrumental = false,
            customMode = resolvedLyrics.isNotEmpty(),
            playTemplate = CreatePlayTemplateBinding(bizId = id, type = type),
            references = emptyList(),
        )
    }

    /**
     * Maps a [RecreateRecipe] to a [RecreateComposerPrefill]. Lyrics are kept only for a non-instrumental
     * recipe in custom mode.
     *
     * [ref] is an optional display ref; its `bizId` is compared to [RecreateRecipe.templateBizId] to
     * take the template type from it. The template is bound only when both the id and a non-empty type
     * are known; unknown or missing refs do not invent a type.
     */
    public fun toTemplate(recipe: RecreateRecipe, ref: ContentRef? = null): RecreateComposerPrefill {
        // Lyrics are dropped when blank, when the recipe is not in custom mode, or when it is
        // instrumental. The customMode flag below then comes out false even if the recipe had it
        // set.
        val resolvedLyrics = recipe.lyrics?.takeIf { it.isNotBlank() && recipe.customMode && !recipe.instrumental }
        val templateBizId = recipe.templateBizId?.trim()?.takeIf { it.isNotEmpty() }
        // Both ids are compared trimmed, so a ref with bizId " t1 " matches a templateBizId of
        // "t1".
        val resolvedTemplateType = ref
            ?.takeIf { templateBizId != null && it.bizId.trim() == templateBizId }
            ?.type
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        return RecreateComposerPrefill(
            prompt = recipe.prompt,
            lyrics = resolvedLyrics.orEmpty(),
            instrumental = recipe.instrumental,
            customMode = !recipe.instrumental && !resolvedLyrics.isNullOrBlank(),
            playTemplate = if (templateBizId != null && resolvedTemplateType != null) {
                CreatePlayTemplateBinding(bizId = templateBizId, type = resolvedTemplateType)
            } else null,
            references = recipe.references,
        )
    }
}

/** The composer prefill for this recipe; see [TemplateMapper.toTemplate]. */
public fun RecreateRecipe.toComposerPrefill(ref: ContentRef? = null): RecreateComposerPrefill =
    TemplateMapper.toTemplate(this, ref)
