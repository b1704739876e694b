/*
 * Immutable snapshot of a paged home song feed that starts empty in LOADING with no cursor, and
 * tracks load-more progress separately from phase.
 */
package feed

data class HomeRecommendationState(
  val items: List<SongDetail> = emptyList(),
  val activeContentId: String? = null,
  val phase: LoadState = LoadState.LOADING,
  val nextCursor: String? = null,
  val hasMore: Boolean = false,
  val isRefreshing: Boolean = false,
  val isDirty: Boolean = false,
  val isLoaded: Boolean = false,
  val loadMorePhase: GenerationState = GenerationState.IDLE,
)
