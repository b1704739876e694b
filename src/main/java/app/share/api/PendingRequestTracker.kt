package app.share.api

import clock.AppClock

/**
 * Persists in-flight share requests to [ShareConfig] so that they can be
 * recovered by [restore].
 *
 * This class is a pure state machine: it reads
 * from / writes to the [store] and delegates result construction to
 * [ShareResultFactory].
 *
 * Persists request state via [ShareConfig].
 * Uses [AppClock] and [timeoutMillis] for timeout detection.
 *
 * [startRequest] and [complete] mirror the two phases of a share
 * attempt: [startRequest] records the request; [complete] clears the
 * entry once the result is delivered.
 *
 * @property clock Provides the current time for timeout checks.
 * @param store Store for reading/writing pending state.
 * @param timeoutMillis Delay before a [ShareState.LAUNCHED] entry is treated
 * as timed out. Defaults to five minutes. Only applies to [ShareState.LAUNCHED]
 * entries; [ShareState.PREPARING] entries are always finalised as
 * [ShareStatus.UNKNOWN] on restore regardless of age.
 */
class PendingRequestTracker(
    private val clock: AppClock,
    private val store: ShareConfig,
    private val timeoutMillis: Long = DEFAULT_TIMEOUT_MS,
) {
    /** In-memory list of pending requests, mirrored to [store] via [persist]. */
    private val pending = mutableListOf<PendingSocialShareRequest>()

    /** Flushes the current [pending] list to the [store]. */
    private fun persist() {
        // toList copies the list, so the store never holds a reference to the mutable list that
        // later calls change.
        store.platforms = pending.toList()
    }

    /**
     * Records a new pending share request for [channel], overwriting any
     * existing entry for the same channel.
     *
     * Writes a [PendingSocialShareRequest] in [ShareState.PREPARING] phase to
     * [store]. If a previous entry for the same channel exists, it is removed
     * and returned as a terminal result with [ShareStatus.UNKNOWN].
     *
     * @param requestId Unique identifier for this request.
     * @param channel Target share platform.
     * @return A terminal result for the replaced entry, or null when the
     * channel had no prior pending state.
     */
    fun startRequest(requestId: String, channel: SharePlatform): SocialShareTerminalResult? {
        // Keeps at most one pending entry per channel: a new request for a channel displaces the
        // older one.
        val existingIdx = pending.indexOfFirst { it.channel == channel }
        val existing = if (existingIdx >= 0) pending.removeAt(existingIdx) else null
        pending.add(
            PendingSocialShareRequest(
                requestId = requestId,
                channel = channel,
                phase = ShareState.PREPARING,
                startedAt = clock.now(),
            ),
        )
        // Persisted before the displaced result is returned, so the store already matches memory
        // when the caller handles it.
        persist()
        return existing?.let {
            // A displaced entry's outcome cannot be known, so it ends as UNKNOWN with no error
            // code.
            ShareResultFactory.createResult(it, ShareStatus.UNKNOWN, null)
        }
    }

    /**
     * Marks the request identified by [requestId] and [channel] as complete and
     * produces a terminal result.
     *
     * Removes the matching entry from memory and [store]. Both
     * [requestId] and [channel] must match for the entry to be found — a
     * mismatch returns null without side effects.
     *
     * @param requestId Unique identifier of the completed request.
     * @param channel Target share platform.
     * @param result Terminal status for the operation.
     * @param errorCode Optional channel-specific error code.
     * @return A [SocialShareTerminalResult], or null if no matching
     * request was found.
     */
    fun complete(
        requestId: String,
        channel: SharePlatform,
        result: ShareStatus,
        errorCode: ShareErrorCode?,
    ): SocialShareTerminalResult? {
        val index = pending.indexOfFirst {
            it.requestId == requestId && it.channel == channel
        }
        // Unknown or mismatched IDs change nothing and do not touch the store.
        if (index < 0) return null
        val record = pending.removeAt(index)
        persist()

        return ShareResultFactory.createResult(record, result, errorCode)
    }

    /**
     * Expires any pending requests that have been in [ShareState.LAUNCHED]
     * state for at least [timeoutMillis]. Only affects [ShareState.LAUNCHED]
     * entries — [ShareState.PREPARING] entries are left for [restore] to
     * finalise.
     *
     * @return List of terminal results for the expired entries.
     */
    fun expireTimedOut(): List<SocialShareTerminalResult> {
        val now = clock.now().toEpochMilliseconds()
        val timedOut = pending.filter {
            // Boundary is inclusive. With the default of 300000 ms, an entry launched at 1000000
            // expires when now reaches 1300000. If the clock moves backwards, the difference is
            // negative and the entry stays pending.
            it.phase == ShareState.LAUNCHED && now - it.startedAt.toEpochMilliseconds() >= timeoutMillis
        }
        // Skips the store write when nothing expired.
        if (timedOut.isEmpty()) return emptyList()
        // Removal relies on data-class equality, so any entries equal to a timed-out one are
        // removed too.
        pending.removeAll(timedOut.toSet())
        persist()

        return timedOut.map {
            ShareResultFactory.createResult(it, ShareStatus.UNKNOWN, ShareErrorCode.TIMEOUT)
        }
    }

    fun hasPending(channel: SharePlatform): Boolean =
        pending.any { it.channel == channel }

    /**
     * Returns true if there is a pending entry matching both
     * [requestId] and [channel].
     */
    fun isPending(requestId: String, channel: SharePlatform): Boolean =
        pending.any { it.requestId == requestId && it.channel == channel }

    /**
     * Moves the matching pending entry to [ShareState.LAUNCHED] and resets
     * [PendingSocialShareRequest.startedAt] to the current time so the
     * timeout is measured from this moment.
     *
     * @return `true` if the entry was found and transitioned, `false` if no
     * matching entry existed.
     */
    fun markLaunched(requestId: String, channel: SharePlatform): Boolean {
        val idx = pending.indexOfFirst { it.requestId == requestId && it.channel == channel }
        if (idx < 0) return false
        // Resetting startedAt makes the timeout count from launch, so time spent in PREPARING
        // never counts toward expiry.
        pending[idx] = pending[idx].copy(
            phase = ShareState.LAUNCHED,
            startedAt = clock.now(),
        )
        persist()

        return true
    }

    /**
     * Repopulates the in-memory [pending] list from the persisted
     * [store] and evaluates each entry:
     * - [ShareState.PREPARING] entries are finalised as [ShareStatus.UNKNOWN].
     * - Other entries are kept, unless they are already at least
     * [timeoutMillis] old, in which case they are finalised as timed out.
     *
     * @return List of terminal results for entries that were not kept.
     */
    fun restore(): List<SocialShareTerminalResult> {
        // Cleared first, so restore replaces the in-memory state instead of merging with it;
        // calling it twice adds no duplicates.
        pending.clear()
        val stored = store.platforms
        val now = clock.now().toEpochMilliseconds()

        val results = mutableListOf<SocialShareTerminalResult>()
        for (record in stored) {
            // A PREPARING entry surviving a restart was never launched, so it ends as UNKNOWN
            // without checking its age.
            if (record.phase == ShareState.PREPARING) {
                results += ShareResultFactory.createResult(record, ShareStatus.UNKNOWN, null)
            } else if (now - record.startedAt.toEpochMilliseconds() >= timeoutMillis) {
                results += ShareResultFactory.createResult(
                    record,
                    ShareStatus.UNKNOWN,
                    ShareErrorCode.TIMEOUT,
                )
            } else {
                pending.add(record)
            }
        }
        // Always written back, so finalised entries leave the store even when no entry is kept.
        persist()

        return results
    }

    companion object {
        /** Timeout duration after which a launched share request is considered expired. */
        const val DEFAULT_TIMEOUT_MS = 5 * 60 * 1000L
    }
}
