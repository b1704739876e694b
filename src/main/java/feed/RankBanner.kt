package feed

// ==================== Domain Model ====================

/** Rank banner entry. */
data class RankBanner(
    val slotId: String,
    val refId: String?,
    val title: String,
    val coverUrl: String?,
    val previewSongs: List<SongDetail>,
    val moduleType: String,
    val sortOrder: Int,
    val seeMore: SectionSeeMore,
    val subtitle: String?
)
