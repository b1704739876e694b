/*
 * Keeps a bounded undo/redo history of draft snapshots around one current value. push records a
 * new value and clears redo, while undo and redo move values between the two stacks.
 * replaceCurrent changes the value without recording a step, and reset empties both stacks. Each
 * call returns a fresh state with undo and redo flags.
 */
package music.create

import kotlin.collections.ArrayDeque

class UndoHistory(
    initialValue: CreateDraftSnapshot,
    capacity: Int,
) {
    private val capacity: Int
    private val backStack = ArrayDeque<CreateDraftSnapshot>()
    private val forwardStack = ArrayDeque<CreateDraftSnapshot>()
    private var current: CreateDraftSnapshot = initialValue

    init {
        // A capacity of zero or less becomes 1, so at least one undo step is always kept.
        this.capacity = capacity.coerceAtLeast(1)
    }

    private fun buildState(): CreateDraftHistoryState = CreateDraftHistoryState(
        value = current,
        canUndo = backStack.isNotEmpty(),
        canRedo = forwardStack.isNotEmpty(),
    )

    fun getState(): CreateDraftHistoryState = buildState()

    fun push(value: CreateDraftSnapshot): CreateDraftHistoryState {
        // Pushing a value equal to the current one does nothing, so an identical snapshot neither
        // uses an undo step nor clears redo.
        if (value == current) {
            return buildState()
        }

        backStack.addLast(current)
        // Drop the oldest entries once the history exceeds its capacity.
        while (backStack.size > capacity) {
            backStack.removeFirst()
        }
        current = value
        forwardStack.clear()
        return buildState()
    }

    fun replaceCurrent(value: CreateDraftSnapshot): CreateDraftHistoryState {
        current = value
        return buildState()
    }

    fun reset(value: CreateDraftSnapshot): CreateDraftHistoryState {
        backStack.clear()
        forwardStack.clear()
        current = value
        return buildState()
    }

    fun undo(): CreateDraftHistoryState {
        if (backStack.isEmpty()) {
            return buildState()
        }

        forwardStack.addLast(current)
        current = backStack.removeLast()
        return buildState()
    }

    fun redo(): CreateDraftHistoryState {
        if (forwardStack.isEmpty()) {
            return buildState()
        }

        backStack.addLast(current)
        current = forwardStack.removeLast()
        return buildState()
    }
}
