/*
 * Gives Kotlin callers of GenerationStore property syntax: each extension property keeps no state
 * of its own and forwards to accessors of the store, so the store stays the only owner of every
 * value. Properties declared val forward a getter only and cannot be assigned through this syntax.
 * hasPendingWork is the one property that combines two accessors instead of forwarding one, and it
 * reads both flags again at each access.
 */
package app.generation

import androidx.compose.runtime.snapshots.SnapshotStateList
import app.analytics2.PageTelemetryContext
import kotlinx.coroutines.Job
import music.create.CreatePlayTemplateBinding
import music.create.GenerationModelVersion
import music.create.UndoHistory

/*
 * Property-style access to GenerationStore for Kotlin callers. Each property reads and writes
 * through the store's own getter and setter (the Java-style pair), so snapshot state still
 * recomposes on change exactly as when the methods are called directly.
 */

var GenerationStore.prompt: String
    get() = getPrompt()
    set(value) = setPrompt(value)

var GenerationStore.lyrics: String
    get() = getLyrics()
    set(value) = setLyrics(value)

/**
 * Has no setter, so the list is changed through its own methods, and each read calls getReferences
 * again.
 */
val GenerationStore.references: SnapshotStateList<SongRef>
    get() = getReferences()

val GenerationStore.queue: SnapshotStateList<GenerationModelVersion>
    get() = getQueue()

/**
 * Read-only; the undo history is used through its own methods and cannot be replaced through this
 * property.
 */
val GenerationStore.throttle: UndoHistory
    get() = getThrottle()

/** Reads through getActiveTask, so it is null while instrumental mode is on. */
var GenerationStore.activeTask: CreatePlayTemplateBinding?
    get() = getActiveTask()
    set(value) = setActiveTask(value)

/**
 * Read-only and separate from activeTask: it forwards to getCurrentTask, not getActiveTask, so
 * this code does not tie it to the instrumental-mode rule noted on activeTask.
 */
val GenerationStore.currentTask: CreatePlayTemplateBinding?
    get() = getCurrentTask()

var GenerationStore.audioSource: PageTelemetryContext?
    get() = getAudioSource()
    set(value) = setAudioSource(value)

var GenerationStore.batchSize: Int
    get() = getBatchSize()
    set(value) = setBatchSize(value)

var GenerationStore.description: String?
    get() = getDescription()
    set(value) = setDescription(value)

var GenerationStore.label: String?
    get() = getLabel()
    set(value) = setLabel(value)

var GenerationStore.panelState: LoadState
    get() = getPanelState()
    set(value) = setPanelState(value)

var GenerationStore.pendingIndex: Int?
    get() = getPendingIndex()
    set(value) = setPendingIndex(value)

var GenerationStore.pendingPrompt: String?
    get() = getPendingPrompt()
    set(value) = setPendingPrompt(value)

var GenerationStore.song: String?
    get() = getSong()
    set(value) = setSong(value)

var GenerationStore.sourceMode: String
    get() = getSourceMode()
    set(value) = setSourceMode(value)

var GenerationStore.tab: String?
    get() = getTab()
    set(value) = setTab(value)

var GenerationStore.template: String?
    get() = getTemplate()
    set(value) = setTemplate(value)

var GenerationStore.title: String?
    get() = getTitle()
    set(value) = setTitle(value)

var GenerationStore.visibility: ContentVisibility
    get() = getVisibility()
    set(value) = setVisibility(value)

var GenerationStore.draftTask: Job?
    get() = getDraftTask()
    set(value) = setDraftTask(value)

var GenerationStore.backupTask: Job?
    get() = getBackupTask()
    set(value) = setBackupTask(value)

var GenerationStore.primaryTask: Job?
    get() = getPrimaryTask()
    set(value) = setPrimaryTask(value)

var GenerationStore.secondaryTask: Job?
    get() = getSecondaryTask()
    set(value) = setSecondaryTask(value)

/**
 * Has no setter, so the value can only be set through the store itself.
 */
val GenerationStore.lastTask: Job?
    get() = getLastTask()

/**
 * Inside the getter, isInstrumental() resolves to the store's member function, because a member
 * wins over an extension of the same name, so the call does not recurse into this property.
 */
var GenerationStore.isInstrumental: Boolean
    get() = isInstrumental()
    set(value) = setInstrumental(value)

var GenerationStore.isEnabled: Boolean
    get() = isEnabled()
    set(value) = setEnabled(value)

var GenerationStore.isEditing: Boolean
    get() = isEditing()
    set(value) = setEditing(value)

var GenerationStore.isFinished: Boolean
    get() = isFinished()
    set(value) = setFinished(value)

var GenerationStore.isGenerating: Boolean
    get() = isGenerating()
    set(value) = setGenerating(value)

/**
 * Read-only and computed by the store; unlike hasPendingWork below, it is not derived in this
 * file.
 */
val GenerationStore.isGeneratingOrExtending: Boolean
    get() = isGeneratingOrExtending()

var GenerationStore.isPendingSave: Boolean
    get() = isPendingSave()
    set(value) = setPendingSave(value)

var GenerationStore.isPendingDelete: Boolean
    get() = isPendingDelete()
    set(value) = setPendingDelete(value)

var GenerationStore.isRedoAvailable: Boolean
    get() = isRedoAvailable()
    set(value) = setRedoAvailable(value)

var GenerationStore.isUndoAvailable: Boolean
    get() = isUndoAvailable()
    set(value) = setUndoAvailable(value)

var GenerationStore.isReturnsToEntry: Boolean
    get() = isReturnsToEntry()
    set(value) = setReturnsToEntry(value)

var GenerationStore.isShowPreview: Boolean
    get() = isShowPreview()
    set(value) = setShowPreview(value)

/**
 * The property name drops the "is" of its accessors: keepMounted reads isKeepMounted and assigns
 * through setKeepMounted, and leftViaRootTab below follows the same pattern.
 */
var GenerationStore.keepMounted: Boolean
    get() = isKeepMounted()
    set(value) = setKeepMounted(value)

var GenerationStore.leftViaRootTab: Boolean
    get() = isLeftViaRootTab()
    set(value) = setLeftViaRootTab(value)

var GenerationStore.isLocked: Boolean
    get() = isLocked()
    set(value) = setLocked(value)

var GenerationStore.isPaused: Boolean
    get() = isPaused()
    set(value) = setPaused(value)

/** True while a save or delete is still pending. */
val GenerationStore.hasPendingWork: Boolean
    get() = isPendingSave() || isPendingDelete()
