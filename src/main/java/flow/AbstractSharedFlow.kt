/*
 * Allocates and frees collector slots under a lock on the flow object, growing the slot array as
 * needed. The live count is published through a lazily created StateFlow. Each allocateSlot is
 * paired with a freeSlot, and count updates and resumptions happen after the lock is released.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package flow

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.internal.AbstractSharedFlowSlot
import kotlinx.coroutines.flow.internal.SubscriptionCountStateFlow

/**
 * Keeps a growable array of collector slots and tracks how many of them are allocated.
 */
internal abstract class AbstractSharedFlow<S : AbstractSharedFlowSlot<*>> {
    protected var slots: Array<S?>? = null
        private set

    protected var subscriptionCount = 0
        private set

    private var slotCursor = 0
    private var countFlowCache: SubscriptionCountStateFlow? = null

    val countFlow: StateFlow<Int>
        get() = synchronized(this) {
            // Created on first access and seeded with the current count; later changes reach it
            // only through increment calls.
            countFlowCache ?: SubscriptionCountStateFlow(subscriptionCount).also { countFlowCache = it }
        }

    @Suppress("UNCHECKED_CAST")
    protected fun allocateSlot(): S {
        val copyCount: SubscriptionCountStateFlow?
        val newSlot = synchronized(this) {
            var slots = slots
            if (slots == null) {
                slots = createSlotArray(2)
                this.slots = slots
            } else if (subscriptionCount >= slots.size) {
                slots = slots.copyOf(2 * slots.size)
                this.slots = slots
            }

            var index = slotCursor
            var found: S
            // Scans circularly from slotCursor, reusing existing slots and creating missing ones,
            // until allocateLocked accepts one. With 4 slots and cursor 3, it tries 3 and then 0.
            do {
                val original = slots[index]
                if (original == null) {
                    found = createSlot()
                    slots[index] = found
                } else
                    found = original

                if (++index >= slots.size) index = 0
            } while (!(found as AbstractSharedFlowSlot<Any>).allocateLocked(this))

            // Save index for next operation
            slotCursor = index
            ++subscriptionCount
            // Read under the lock so that the count flow can be adjusted outside it.
            copyCount = countFlowCache
            found
        }
        if (copyCount != null) {
            copyCount.increment(1)
        }
        return newSlot
    }

    protected abstract fun createSlot(): S

    protected abstract fun createSlotArray(size: Int): Array<S?>

    @Suppress("UNCHECKED_CAST")
    protected fun freeSlot(slot: S) {
        val copyCount: SubscriptionCountStateFlow?
        val continuations = synchronized(this) {
            // When the last collector leaves, scanning restarts from index 0.
            when (--subscriptionCount) {
                0 -> {
                    slotCursor = 0
                }
            }

            copyCount = countFlowCache
            (slot as AbstractSharedFlowSlot<Any>).freeLocked(this)
        }
        // Waiting collectors are resumed outside the lock
        for (continuation in continuations) {
            continuation?.resumeWith(Result.success(Unit))
        }
        copyCount?.increment(-1)
    }
}
