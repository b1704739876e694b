/*
 * Keeps the creation screen's state in one object: text inputs, style and batch options,
 * generation, save and delete flags, the current task, result history, a model queue and slots for
 * coroutine Jobs. Callers use get, set and is pairs, and a few methods combine fields:
 * getActiveTask, canSubmit, hasContent and isLongPrompt. The store starts no work itself: the Job
 * slots only hold what callers hand in, and the three lists are handed out live.
 */
package app.generation

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.analytics2.PageTelemetryContext
import music.create.CreateDraftSnapshot
import music.create.CreatePlayTemplateBinding
import music.create.DraftMode
import music.create.GenerationModelVersion
import music.create.UndoHistory
import kotlinx.coroutines.Job

/**
 * Holds the creation screen state. Most fields are Compose snapshot state, so reading them during
 * composition recomposes on change. tab, title, visibility and the Job slots are plain vars and
 * trigger no recomposition.
 */
class GenerationStore(defaultStyle: String) {
    companion object

    /**
     * Reference songs, handed out live by getReferences; any entry makes hasContent true.
     */
    @get:JvmName("referencesList") private val references = mutableStateListOf<SongRef>()

    private val loading = mutableStateOf(false)

    /**
     * Free-text prompt read by isLongPrompt and hasContent; a whitespace-only prompt counts as
     * empty in hasContent.
     */
    private val prompt = mutableStateOf("")

    private val enabled = mutableStateOf(true)

    private val returnsToEntry = mutableStateOf(false)

    private val undoAvailable = mutableStateOf(false)

    private val redoAvailable = mutableStateOf(false)

    private val throttle: UndoHistory

    /**
     * Starts as "ORIGINAL"; setSourceMode stores any string without checking it.
     */
    private val sourceMode = mutableStateOf("ORIGINAL")

    private val song = mutableStateOf<String?>(null)

    private val audioSource = mutableStateOf<PageTelemetryContext?>(null)

    /**
     * Plain var with a default of "tab", so changes do not trigger recomposition; null is allowed.
     */
    private var tab: String? = "tab"

    private val description = mutableStateOf<String?>(null)

    private var visibility: ContentVisibility = ContentVisibility.PublicContent

    private val template = mutableStateOf<String?>(null)

    private val pendingSave = mutableStateOf(false)

    private val pendingDelete = mutableStateOf(false)

    private val generating = mutableStateOf(false)

    private val extending = mutableStateOf(false)

    /**
     * Raw task slot written by setActiveTask: getCurrentTask returns it as is, while getActiveTask
     * filters it by instrumental mode.
     */
    private val currentTask = mutableStateOf<CreatePlayTemplateBinding?>(null)

    private var title: String? = null

    /**
     * Lyrics text; hasLyrics, canSubmit and hasContent treat whitespace-only lyrics as empty.
     */
    private val lyrics = mutableStateOf("")

    /**
     * Seeded from the constructor argument, so each store starts with the caller's default style.
     */
    private val style = mutableStateOf(defaultStyle)

    private val instrumental = mutableStateOf(false)

    /**
     * Starts at 2; setBatchSize stores any Int without a range check.
     */
    private val batchSize = mutableStateOf(2)

    private val showPreview = mutableStateOf(false)

    private val keepMounted = mutableStateOf(false)

    private val leftViaRootTab = mutableStateOf(false)

    private val locked = mutableStateOf(false)

    private val hasOverlay = mutableStateOf(false)

    /**
     * Result list, returned live by getHistory; a non-empty list alone makes hasContent true.
     */
    private val history = mutableStateListOf<SongResult>()

    private val pendingIndex = mutableStateOf<Int?>(null)

    private val editing = mutableStateOf(false)

    /**
     * The Job slots here and below only keep the reference: setting a new Job neither cancels nor
     * joins the one it replaces.
     */
    private var primaryTask: Job? = null

    private var secondaryTask: Job? = null

    private val queue = mutableStateListOf<GenerationModelVersion>()

    private val panelState = mutableStateOf(LoadState.Hidden)

    private val label = mutableStateOf<String?>(null)

    private var pendingPrompt: String? = null

    private var lastTask: Job? = null

    private val finished = mutableStateOf(false)

    private val paused = mutableStateOf(false)

    private var draftTask: Job? = null

    private var backupTask: Job? = null

    /**
     * True exactly when getActiveTask returns a task, that is, a current task is set and
     * instrumental mode is off.
     */
    fun hasError(): Boolean = getActiveTask() != null

    fun setSong(s: String?) {
        song.value = s
    }

    fun getVisibility(): ContentVisibility = visibility

    fun setDescription(s: String?) {
        description.value = s
    }

    fun getSong(): String? = song.value

    fun setStyle(s: String) {
        style.value = s
    }

    fun getDescription(): String? = description.value

    fun setLocked(z: Boolean) {
        locked.value = z
    }

    fun getTemplate(): String? = template.value

    fun setTemplate(s: String?) {
        template.value = s
    }

    /**
     * With instrumental mode on this yields null even though currentTask stays set, so
     * getCurrentTask and getActiveTask can disagree.
     */
    fun getActiveTask(): CreatePlayTemplateBinding? {
        val c0 = getCurrentTask()
        if (!isInstrumental()) {
            return c0
        }

        return null
    }

    fun isFinished(): Boolean = finished.value

    fun isPaused(): Boolean = paused.value

    fun isEnabled(): Boolean = enabled.value

    fun isInstrumental(): Boolean = instrumental.value

    fun isEditing(): Boolean = editing.value

    fun isShowPreview(): Boolean = showPreview.value

    fun isKeepMounted(): Boolean = keepMounted.value

    fun setKeepMounted(z: Boolean) {
        keepMounted.value = z
    }

    fun isLeftViaRootTab(): Boolean = leftViaRootTab.value

    fun setLeftViaRootTab(z: Boolean) {
        leftViaRootTab.value = z
    }

    fun isGeneratingOrExtending(): Boolean = isGenerating() || isExtending()

    /**
     * Strictly longer than 5000 characters: a 5000-character prompt gives false, 5001 gives true,
     * and whitespace counts.
     */
    fun isLongPrompt(): Boolean = prompt.value.length > 5000

    fun isGenerating(): Boolean = generating.value

    fun isExtending(): Boolean = extending.value

    fun isPendingSave(): Boolean = pendingSave.value

    fun isPendingDelete(): Boolean = pendingDelete.value

    fun isLoading(): Boolean = loading.value

    fun isLocked(): Boolean = locked.value

    /**
     * Trims the active task's bizId and returns it only if something remains. Example: "  abc "
     * gives "abc", while "   " or a null bizId gives null, as does instrumental mode, since
     * getActiveTask is then null.
     */
    fun getActiveTaskTitle(): String? {
        val task = getActiveTask()
        if (task != null) {
            val s = task.bizId
            if (s != null) {
                val s1 = s.trim()
                if (s1.length > 0) {
                    return s1
                }
            }
        }

        return null
    }

    fun setFinished(z: Boolean) {
        finished.value = z
    }

    fun setPaused(z: Boolean) {
        paused.value = z
    }

    fun setHasOverlay(z: Boolean) {
        hasOverlay.value = z
    }

    fun setBatchSize(i: Int) {
        batchSize.value = i
    }

    fun setRedoAvailable(z: Boolean) {
        redoAvailable.value = z
    }

    /**
     * Instrumental mode needs no lyrics; otherwise the lyrics must contain a non-whitespace
     * character.
     */
    fun canSubmit(): Boolean = isInstrumental() || hasLyrics()

    fun setUndoAvailable(z: Boolean) {
        undoAvailable.value = z
    }

    fun hasOverlay(): Boolean = hasOverlay.value

    fun setTitle(s: String?) {
        title = s
    }

    fun getBatchSize(): Int = batchSize.value

    fun setTab(s: String?) {
        tab = s
    }

    fun isRedoAvailable(): Boolean = redoAvailable.value

    fun setAudioSource(a0: PageTelemetryContext?) {
        audioSource.value = a0
    }

    fun isUndoAvailable(): Boolean = undoAvailable.value

    fun setEnabled(z: Boolean) {
        enabled.value = z
    }

    fun getTitle(): String? = title

    fun setSourceMode(s: String) {
        sourceMode.value = s
    }

    fun getTab(): String? = tab

    fun setInstrumental(z: Boolean) {
        instrumental.value = z
    }

    fun getThrottle(): UndoHistory = throttle

    fun setLyrics(s: String) {
        lyrics.value = s
    }

    fun getAudioSource(): PageTelemetryContext? = audioSource.value

    fun setEditing(z: Boolean) {
        editing.value = z
    }

    fun getSourceMode(): String = sourceMode.value

    fun setSecondaryTask(u1: Job?) {
        secondaryTask = u1
    }

    /**
     * False only when every input is empty: blank prompt and lyrics, no references, a null or
     * blank song, no current task and no history. It checks getCurrentTask, not getActiveTask, so
     * a task set in instrumental mode still counts. Example: prompt "  " plus one reference gives
     * true.
     */
    fun hasContent(): Boolean {
        if (prompt.value.isBlank() && lyrics.value.isBlank() &&
            references.isEmpty() &&
            (getSong() == null || getSong()?.isBlank() == true) && getCurrentTask() == null &&
            history.isEmpty()
        ) {
            return false
        }

        return true
    }

    fun getPendingPrompt(): String? = pendingPrompt

    fun setPendingPrompt(s: String?) {
        pendingPrompt = s
    }

    fun hasLyrics(): Boolean = !lyrics.value.isBlank()

    fun getPanelState(): LoadState = panelState.value

    fun setPanelState(z0: LoadState) {
        panelState.value = z0
    }

    fun getLyrics(): String = lyrics.value

    fun setActiveTask(c0: CreatePlayTemplateBinding?) {
        currentTask.value = c0
    }

    fun getSecondaryTask(): Job? = secondaryTask

    fun setShowPreview(z: Boolean) {
        showPreview.value = z
    }

    fun getLastTask(): Job? = lastTask

    fun setPendingIndex(integer: Int?) {
        pendingIndex.value = integer
    }

    /**
     * Returns the backing list itself, not a copy, so callers' changes land directly in store
     * state.
     */
    fun getQueue(): SnapshotStateList<GenerationModelVersion> = queue

    fun setPrimaryTask(u1: Job?) {
        primaryTask = u1
    }

    fun getCurrentTask(): CreatePlayTemplateBinding? = currentTask.value

    fun setPrompt(s: String) {
        prompt.value = s
    }

    fun getPendingIndex(): Int? = pendingIndex.value

    fun setDraftTask(i: Job?) {
        draftTask = i
    }

    fun getPrimaryTask(): Job? = primaryTask

    fun setBackupTask(w: Job?) {
        backupTask = w
    }

    fun getPrompt(): String = prompt.value

    fun setGenerating(z: Boolean) {
        generating.value = z
    }

    fun getDraftTask(): Job? = draftTask

    fun setExtending(z: Boolean) {
        extending.value = z
    }

    fun getBackupTask(): Job? = backupTask

    fun setPendingSave(z: Boolean) {
        pendingSave.value = z
    }

    fun getReferences(): SnapshotStateList<SongRef> = references

    fun setPendingDelete(z: Boolean) {
        pendingDelete.value = z
    }

    fun getHistory(): SnapshotStateList<SongResult> = history

    fun setReturnsToEntry(z: Boolean) {
        returnsToEntry.value = z
    }

    fun isReturnsToEntry(): Boolean = returnsToEntry.value

    fun setLabel(s: String?) {
        label.value = s
    }

    fun getLabel(): String? = label.value

    fun setVisibility(p: ContentVisibility) {
        visibility = p
    }

    /**
     * The undo history starts from an empty draft in AUTO mode; throttle is a val, so this is its
     * only assignment.
     */
    init {
        throttle = UndoHistory(CreateDraftSnapshot("", "", DraftMode.AUTO), 50)
    }
}
