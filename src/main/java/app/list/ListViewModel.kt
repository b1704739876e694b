package app.list

import app.share.paging.Page
import app.share.result.Result2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * List state holder: owns the items, phases and cursor.
 *
 *  - every field lives in ONE MutableStateFlow<ListUiState>; mutate ONLY via update{}.
 *  - [source] loads one page for a cursor (null for the first page).
 */
class ListViewModel(
    private val scope: CoroutineScope,
    private val source: suspend (cursor: String?) -> Result2<Page<Any>>,
    private val prefetchDistance: Int = 3,
    private val callback: ((Any?) -> Unit)? = null,
) {
    private val _uiState = MutableStateFlow(ListUiState())
    public val uiState: StateFlow<ListUiState> = _uiState.asStateFlow()

    @Volatile
    private var generation = 0

    /** Initial load / full refresh. */
    fun refresh(): Job = scope.launch {
        // Items stay on screen while loading; only a successful load replaces them.
        generation++
        _uiState.update { it.copy(phase = LoadState.Loading) }
        when (val r = source(null)) {
            is Result2.Success -> _uiState.update {
                // Replaces items rather than appending; a null nextCursor marks the last page.
                it.copy(
                    items = r.value.items,
                    phase = if (r.value.items.isEmpty()) LoadState.Empty else LoadState.Ready,
                    loadMore = if (r.value.nextCursor == null) PlaylistChoice.End else PlaylistChoice.Idle,
                    nextCursor = r.value.nextCursor,
                )
            }
            is Result2.Failure -> _uiState.update { it.copy(phase = r.error.toPhase()) }
        }
    }

    /**
     * Load next page; used both by the prefetch trigger and by retry.
     * Gated on phase==Ready && loadMore not Loading/End.
     */
    fun loadMore(): Job = scope.launch {
        val s = _uiState.value
        // Proceeds only when phase is Ready and loadMore is Idle or Error, so Empty and failed
        // screens never page.
        if (s.phase != LoadState.Ready) return@launch
        if (s.loadMore == PlaylistChoice.Loading || s.loadMore == PlaylistChoice.End) return@launch

        _uiState.update { it.copy(loadMore = PlaylistChoice.Loading) }
        // Uses the cursor from the snapshot read above.
        val gen = generation
        val r = source(s.nextCursor)
        if (gen != generation) return@launch
        when (r) {
            is Result2.Success -> _uiState.update {
                it.copy(
                    items = it.items + r.value.items,
                    loadMore = if (r.value.nextCursor == null) PlaylistChoice.End else PlaylistChoice.Idle,
                    nextCursor = r.value.nextCursor,
                )
            }
            is Result2.Failure -> _uiState.update {
                // Failure keeps items and phase; only the footer state shows the error.
                it.copy(loadMore = PlaylistChoice.Error(r.error.toDisplayError()))
            }
        }
    }

    /** Prefetch trigger: loads more once [index] is within prefetchDistance of the end. */
    fun onIndexVisible(index: Int) {
        // With 20 items and distance 3, index 17 or later triggers a load.
        if (index >= _uiState.value.items.size - prefetchDistance) loadMore()
    }

    /** Retry last failed loadMore: clear the choice and re-run. */
    fun retry() {
        // Does nothing unless the last page load failed.
        if (_uiState.value.loadMore is PlaylistChoice.Error) {
            _uiState.update { it.copy(loadMore = PlaylistChoice.Idle) }
            loadMore()
        }
    }
}
