/*
 * Holds a comment screen's changeable state; properties backed by mutableStateOf are Compose
 * snapshot state and trigger recomposition when written, unlike the plain vars and the map.
 */
package app.comments

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Job
import app.image.RequestHandle
import app.list.ListUiState
import app.list.ListViewModel

internal class CommentScreenState {

    var loading by mutableStateOf(false)
    var refreshing by mutableStateOf(false)
    var playlistPending by mutableStateOf(false)
    var firstLoad = true
    var sheetState by mutableStateOf(ListUiState())
    var selectedReply by mutableStateOf<PlaylistContent?>(null)
    var sessionInfo : ListViewModel ?= null
    /**
     * A coroutine Job reference, null until one is assigned.
     */
    var pageState : Job ?=  null
    val repliesCache = mutableMapOf<Int, List<RequestHandle>>()

}
