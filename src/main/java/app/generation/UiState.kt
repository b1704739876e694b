package app.generation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import music.create.LyricsHistoryReducer
import kotlinx.coroutines.Job

class UiState {
    var isExpanded by mutableStateOf(false)
    var isSheetVisible by mutableStateOf(false)
    /**
     * Plain field rather than Compose state, as are pendingRequest and isRefreshed, so changing them
     * does not trigger recomposition.
     */
    var selectedItem: Job? = null
    var pendingRequest: Job? = null
    var isLoading by mutableStateOf(false)
    var isRefreshed = false
    var settings by mutableStateOf(LyricsHistoryReducer.createState(""))
    var isVisible by mutableStateOf(false)
    var isEnabled by mutableStateOf(false)
    var count by mutableStateOf(0)
    var title by mutableStateOf("")

    /**
     * Rewind is blocked while an operation is active, even when the history allows undo.
     */
    fun canRewind(active: Boolean) = settings.canUndo && !active
    fun canAdvance(active: Boolean) = settings.canRedo && !active
}
