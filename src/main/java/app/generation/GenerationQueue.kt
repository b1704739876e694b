/*
 * Keeps the shared GenerationTracker's list of generation tasks in step with the server and with
 * playback. refresh pages through every generation once, and enqueue runs one polling coroutine
 * that batch-fetches the selected ids every five seconds until none remain. Each fetched batch
 * gets a submit mode filled in, has its songs indexed by trimmed bizId in statusById, and passes
 * through TaskSyncReducer, whose terminal ids are parked in pendingIds so later polls skip them.
 * The counters version and startedAt are bumped before state is replaced, so in-flight refresh and
 * poll results are thrown away. startObserving ties the active profile, and the modes remembered
 * for it, to the auth session.
 */
package app.generation

import app.AppServices
import app.devicephone.SessionState
import app.download.ProfileTab
import app.profile.MySong
import app.playback2.TimedLyricSentence
import app.playback2.TimelineSearch
import app.resources.ResourceIds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import music.create.GenerationSong
import music.create.GenerationSubmitMode
import music.create.GenerationSubmitModePreferences
import music.create.MyGeneration
import music.create.TaskStatus

class GenerationQueue internal constructor(
    private val scope: CoroutineScope,
    internal val state: GenerationTracker,
    private val modePreferences: GenerationSubmitModePreferences,
    private val host: SettingsView
) {
    private companion object

    private fun enqueue(ids: Collection<String>) {
        // Blank ids are dropped, and duplicates collapse because selectedIds is a set, so
        // enqueueing an id already selected changes nothing.
        val next = ids.filterNot { it.isBlank() }.toSet()
        if (next.isEmpty()) return

        state.selectedIds = state.selectedIds + next
        // The ids are always recorded, but a loop is only started when polling is enabled and none
        // is running; a running loop picks up the new ids on its next pass.
        if (!state.isReady || state.job != null) return

        state.job = scope.launch {
            try {
                while (this.isActive && state.isReady && state.selectedIds.isNotEmpty()) {
                    val version = state.startedAt
                    val tasks = AppServices.userSession.batchGetNonBlankGenerations(state.selectedIds.toList())
                    // A reset during the request makes the result stale; poll again right away.
                    if (version != state.startedAt) continue
                    val pending = tasks.filterNot { it.generationId in state.pendingIds }
                    if (pending.isNotEmpty()) {
                        val items = state.generations.mapNotNull { task ->
                            task.submitMode?.let { task.generationId to it }
                        }.toMap()
                        val reconciledTasks =
                            pending.map { task ->
                                val mode =
                                    task.submitMode ?: findMode(task.generationId) ?: items[task.generationId]
                                if (mode == null) task else task.withSubmitMode(mode)
                            }
                        reconciledTasks.forEach { task ->
                            task.songs.forEach { song -> song.bizId.trim().takeIf { it.isNotEmpty() }?.let { state.statusById[it] = task } }
                        }
                        state.registerGenerations(reconciledTasks)
                        applySelection(reconciledTasks)

                        state.currentTitle?.let { generationId ->
                            if (reconciledTasks.firstOrNull { it.generationId == generationId }?.isActive == false) {
                                state.currentTitle = null
                                state.lastSyncedAt = 0L
                            }
                        }

                        // Only the three outputs are used here: visibleTasks replaces generations,
                        // activeIds becomes the new selection, and terminalIds are retired below.
                        val reduction =
                            TaskSyncReducer.reduce(state.selectedIds, reconciledTasks, state.generations.toList())
                        state.generations.clear()
                        state.generations += reduction.visibleTasks
                        state.selectedIds = reduction.activeIds
                        // Terminal ids go into pendingIds so later polls skip them, and their
                        // remembered modes are dropped from memory and preferences.
                        reduction.terminalIds.forEach { id ->
                            state.idsByGeneration.remove(id)
                            state.pendingIds += id
                            evictSong(id)
                            state.completedIds -= id
                            state.failedIds -= id
                        }

                        // When any task reaches a terminal state, a signed-in user's Works tab is
                        // rebound so the finished songs can appear there.
                        if (reduction.terminalIds.isNotEmpty() && host.isSignedIn) {
                            host.bindModel(ProfileTab.Works)
                        }
                    }

                    // The loop stops as soon as nothing is selected, without waiting out the
                    // five-second delay.
                    if (state.selectedIds.isEmpty()) break
                    delay(5_000L)
                }
            } finally {
                // The identity check matters because resetState nulls job and a new loop may
                // already have been stored; only the loop that owns the slot clears it.
                if (state.job === coroutineContext[Job]) state.job = null
                // If the loop ended while still ready with ids left, for example after an
                // exception, polling is restarted. It does not restart after setActive(false) or
                // resetState, because isReady is false or the selection is empty.
                if (state.isReady && state.selectedIds.isNotEmpty()) {
                    enqueue(state.selectedIds)
                }
            }
        }
    }

    /**
     * Forgets a generation's submit mode in memory and in the active profile's stored preferences.
     */
    private fun evictSong(id: String) {
        state.modeById.remove(id)
        state.activeProfileId?.let { modePreferences.removeEntry(it, id) }
    }

    /**
     * Every song gets its draft saved. The rest only runs while a transient stream is playing and
     * the queued track belongs to one of these tasks.
     */
    private fun applySelection(tasks: List<MyGeneration>) {
        tasks.forEach { task ->
            task.songs.forEach { song ->
                host.saveDraft(song.bizId, song.timedLyrics, song.instrumental)
            }
        }

        if (!AppServices.audioEngine.isTransientStream.value) return
        val queued = AppServices.players.queueState.value.currentTrack?.trackId ?: return
        val task = tasks.firstOrNull { item -> item.songs.any { it.bizId == queued } } ?: return
        val song = task.songs.firstOrNull { it.bizId == queued }
        val item = song?.let { SongPlaybackResolver.buildQueueItem(it, host.formatString(ResourceIds.queueItemLabel), host.accountName) }
        // A playable item replaces the transient track. The host navigates to the song only when
        // its preference is not true, it has no normalized timed lyric sentences, and the host
        // reports it valid.
        if (item != null) {
            AppServices.players.promoteTrack(item)
            if (host.getPreference(queued) != true &&
                TimelineSearch.normalize(host.getPlaylists(queued).filterIsInstance<TimedLyricSentence>()).isEmpty() &&
                host.isValid(queued)
            ) {
                host.navigateTo(queued)
            }
            return
        }
        // A song that is not yet playable is left alone while its task is unfinished and it has
        // not failed or been cancelled. Otherwise the transient track is aborted. A missing song
        // counts as neither failed nor cancelled, so only task.isFinished decides.
        if (!task.isFinished && song?.statusType != TaskStatus.Failed && song?.statusType != TaskStatus.Cancelled) {
            return
        }

        AppServices.players.abortTransientTrack(queued)
    }

    private fun findMode(id: String): GenerationSubmitMode? {
        // A blank host title means no mode can be found. The in-memory map is used only when it
        // belongs to this title; otherwise stored preferences are read for the title.
        val title = host.title.trim().takeIf { it.isNotEmpty() } ?: return null
        return state.modeById[id]?.takeIf { state.activeProfileId == title }
            ?: modePreferences.getModeFor(title, id)
    }

    private fun setActiveProfile(id: String?) {
        // Ids are trimmed, and blank becomes null, so " a " and "a" count as the same profile.
        val next = id?.trim()?.takeIf { it.isNotEmpty() }
        if (state.activeProfileId == next) return

        // Switching away from an existing profile, for example "a" to "b", clears a's stored modes
        // and resets all state. Going from null to "b" only loads b's modes.
        if (state.activeProfileId != null) modePreferences.clearForUser(state.activeProfileId.orEmpty())
        if (state.activeProfileId != null) resetState()

        state.modeById.clear()
        state.activeProfileId = next

        state.activeProfileId
            ?.let { modePreferences.getModesByGeneration(it) }
            ?.let { state.modeById.putAll(it) }
    }

    fun filterWorks(profileWorks: List<MySong>): List<MySong> =
        state.buildWorkList(profileWorks, host.title)

    fun enqueueId(generationId: String?) {
        // Null and blank ids both become an empty list, which enqueue ignores.
        enqueue(listOfNotNull(generationId?.takeIf { it.isNotBlank() }))
    }

    /**
     * Adds or replaces the task by generationId, indexes its songs for status lookup, then makes
     * sure it is being polled.
     */
    fun upsertTask(task: MyGeneration) {
        task.songs.forEach { song ->
            song.bizId.trim().takeIf { it.isNotEmpty() }?.let { state.statusById[it] = task }
        }
        val index = state.generations.indexOfFirst { it.generationId == task.generationId }
        if (index >= 0) {
            state.generations[index] = task
        } else {
            state.generations += task
        }
        enqueueId(task.generationId)
    }

    fun isSongAvailable(generation: MyGeneration, song: GenerationSong): Boolean =
        SongPlaybackResolver.isStreamable(generation, song, runCatching { AppServices.endpointConfig.currentUrl() }.getOrNull())

    internal fun resetSession(previous: String?) {
        // Stored modes are cleared for the given previous user, not for activeProfileId, which is
        // nulled here before resetState runs.
        previous?.let { modePreferences.clearForUser(it) }
        state.activeProfileId = null
        resetState()
        state.modeById.clear()
    }

    fun resetState() {
        state.statusMessage = null
        host.region
            ?.takeIf { it.isNotBlank() }
            ?.let(state.failedIds::add)

        if (AppServices.audioEngine.isTransientStream.value) {
            AppServices.players.queueState.value.currentTrack?.trackId?.let(AppServices.players::abortTransientTrack)
        }

        state.completedIds.clear()
        state.pendingIds.clear()
        state.songStates.clear()
        state.idsByGeneration.clear()
        state.timestampsByGeneration.clear()
        state.durationsBySong.clear()
        state.slotIdsBySong.clear()
        // Bumping version makes any running refresh discard its result. The polling job is then
        // cancelled and detached so a later enqueue can start a fresh one.
        state.version++
        state.selectedIds = emptySet()
        state.job?.cancel()
        state.job = null
        state.generations.clear()
        state.statusById.clear()
        state.currentTitle = null
        state.lastSyncedAt = 0L
        host.clear()
        host.logout()
    }

    fun refresh() {
        // The captured version lets the result be dropped if resetState, replaceTasks or another
        // refresh runs while pages are loading.
        state.version++
        val version = state.version
        scope.launch {
            val items = mutableMapOf<String, MyGeneration>()
            val pages = mutableListOf<MyGeneration>()

            var cursor = null as String?
            do {
                val page =
                    AppServices.userSession.listMyGenerationsPage(
                        status = "ALL",
                        cursor = cursor,
                        limit = 100,
                    )
                // Every page feeds statusById, but only active tasks are kept for merging and
                // polling.
                pages += page.items
                page.items
                    .filter(MyGeneration::isActive)
                    .forEach { items[it.generationId] = it }
                // A cursor equal to the previous one ends the loop, so a server that repeats a
                // cursor cannot cause endless paging.
                cursor = page.nextCursor?.takeIf { it != cursor }
            } while (cursor != null)

            if (version != state.version) return@launch
            state.statusById.clear()
            pages.forEach { task ->
                task.songs.forEach { song -> song.bizId.trim().takeIf { it.isNotEmpty() }?.let { state.statusById[it] = task } }
            }

            val current = state.generations.toList()
            val known = current.mapNotNull { task -> task.submitMode?.let { task.generationId to it } }
                .toMap()
            val tasks =
                items.values.map { task ->
                    val mode = task.submitMode ?: findMode(task.generationId) ?: known[task.generationId]
                    if (mode == null) task else task.withSubmitMode(mode)
                }
            // pendingIds is passed so TaskListMerger can take already terminal generations into
            // account.
            val merged = TaskListMerger.mergeTasks(current, tasks, state.pendingIds)
            state.registerGenerations(merged)
            state.generations.clear()
            state.generations += merged

            enqueue(merged.filter(MyGeneration::isActive).map(MyGeneration::generationId))
        }
    }

    /**
     * True only when a submit mode is remembered for the id under the current host title.
     */
    internal fun hasGeneration(generationId: String): Boolean = findMode(generationId) != null
    internal fun isCurrentSong(songId: String): Boolean =
        AppServices.players.queueState.value.let { it.currentTrack?.trackId == songId && it.isPlaying }

    fun startObserving() {
        scope.launch {
            AppServices.authRepository.sessionState.collect { sessionState ->
                when (sessionState) {
                    SessionState.Unknown -> Unit
                    // Losing the session drops the profile, which also resets state if one was
                    // active, before the host refreshes.
                    SessionState.Denied -> {
                        setActiveProfile(null)
                        host.refresh()
                    }
                    is SessionState.Granted -> {
                        setActiveProfile(sessionState.session.userId)
                        host.refresh()
                    }
                }
            }
        }
    }

    fun replaceTasks(tasks: List<MyGeneration>) {
        // Bumping startedAt makes a poll whose request is in flight discard its result and fetch
        // again. Bumping version does the same for refresh.
        state.startedAt++
        state.version++
        val taskMap = tasks.associateBy(MyGeneration::generationId)
        // Existing tasks not in the new list but created at or after the earliest incoming task
        // count as replaced and are dropped. With incoming tasks created at 100 and 200, an old
        // task at 150 is dropped and one at 50 is kept. An empty list gives Long.MIN_VALUE, so
        // every task except the current one is replaced.
        val earliestCreatedAt = tasks.minOfOrNull(MyGeneration::createdAtMs) ?: Long.MIN_VALUE
        val replaced = state.generations
            .asSequence()
            .filter { it.generationId !in taskMap }
            .filter { it.createdAtMs >= earliestCreatedAt }
            .filter { it.generationId != state.currentTitle }
            .map(MyGeneration::generationId)
            .toSet()
        state.statusById.entries.removeAll { it.value.generationId in taskMap || it.value.generationId in replaced }
        state.songStates.entries.removeAll {
            it.value.generation.generationId in taskMap || it.value.generation.generationId in replaced
        }
        state.registerGenerations(tasks)
        tasks.forEach { task ->
            task.songs
                .filter { it.bizId.isNotBlank() }
                .forEach { state.statusById[it.bizId] = task }
        }
        // Surviving tasks take the incoming version when there is one, and any with no named songs
        // are removed.
        val preserved = state.generations
            .filter { it.generationId !in replaced }
            .mapNotNull { old ->
                val next = taskMap[old.generationId] ?: old
                next.takeIf { it.countNamedSongs() > 0 }
            }
        state.generations.clear()
        state.generations += preserved
        val existing = preserved.map(MyGeneration::generationId).toSet()
        val active = tasks.filter { it.isActive && it.countNamedSongs() > 0 }
        state.generations += active.filter { it.generationId !in existing }
        val finishedIds = tasks
            .filter { it.isFinished || it.countNamedSongs() == 0 }
            .map(MyGeneration::generationId)
        // Finished, empty and replaced ids stop being polled, and active incoming ids are
        // enqueued, which starts polling if it is allowed.
        state.selectedIds = state.selectedIds - finishedIds.toSet() - replaced
        enqueue(active.map(MyGeneration::generationId))
    }

    fun setMode(generationId: String, mode: GenerationSubmitMode) {
        // Nothing happens without a non-blank host title. Setting it as the active profile may
        // reset all state if a different profile was active.
        val title = host.title.trim().ifEmpty { return }
        setActiveProfile(title)
        // Removing the id from pendingIds lets polling process it again.
        state.pendingIds -= generationId
        state.modeById[generationId] = mode
        modePreferences.rememberMode(title, generationId, mode)
    }

    fun setActive(value: Boolean) {
        if (state.isReady == value) return
        state.isReady = value
        // Cancelling is enough to stop polling: isReady is already false, so the loop's finally
        // block does not restart it.
        if (!value) {
            state.job?.cancel()
            return
        }
        // On enabling, a signed-in user's full list is reloaded, and any ids still selected resume
        // polling right away.
        if (host.isSignedIn) {
            refresh()
        }
        if (state.selectedIds.isNotEmpty()) {
            enqueue(state.selectedIds)
        }
    }
}
