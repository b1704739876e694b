/*
 * Stopwatch driven by uptime readings the caller supplies. accumulatedMillis keeps the time from
 * finished runs, and startedAt is non-null only while running. Stopping through setRunning folds
 * the current run into the total.
 */
package app.splash;

import kotlin.ranges.RangesKt;

public final class ElapsedTimeTracker {
    private long accumulatedMillis;
    private Long startedAt;

    public final long elapsedSince(long uptimeMillisProvider) {
        // A reading earlier than startedAt counts as 0. For example, a start at 1000 with 500
        // accumulated and a reading of 1300 gives 800.
        long running = this.startedAt != null ? RangesKt.coerceAtLeast(uptimeMillisProvider - this.startedAt.longValue(), 0L) : 0L;
        return this.accumulatedMillis + running;
    }

    public final void restart(long uptimeMillisProvider) {
        this.accumulatedMillis = 0L;
        // The total is zeroed; a running clock restarts from the given reading, and a stopped one
        // stays stopped.
        if (this.startedAt != null) {
            this.startedAt = Long.valueOf(uptimeMillisProvider);
        }
    }

    public final void setRunning(boolean running, long uptimeMillisProvider) {
        if (running && this.startedAt == null) {
            this.startedAt = Long.valueOf(uptimeMillisProvider);
        } else if (!running && this.startedAt != null) {
            this.accumulatedMillis = elapsedSince(uptimeMillisProvider);
            this.startedAt = null;
        }
    }
}
