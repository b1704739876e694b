package app.share2

import app.share.api.ShareEntrySource

/**
 * title and thumbnailUrl have no defaults and must be passed, even as null.
 */
data class SharePanelContent(
    val contentId: String,
    val title: String?,
    val audioUrl: String? = null,
    val artist: String? = null,
    val durationMilliseconds: Long? = null,
    val thumbnailUrl: String?,
    val source: ShareEntrySource,
    val onShareCompleted: ((String) -> Unit)? = null,
)
