/*
 * Records a seek target and its start time, and resolvePreview decides whether that target should
 * still be returned in place of the reported positions. Equality and hashing cover both fields.
 */
package app.player.ui;

public final class SeekReleasePreview {
    private final long startedAtMs;
    private final long targetMs;

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SeekReleasePreview)) {
            return false;
        }
        SeekReleasePreview seekReleasePreview = (SeekReleasePreview) other;
        if (this.targetMs != seekReleasePreview.targetMs || this.startedAtMs != seekReleasePreview.startedAtMs) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return (Long.hashCode(this.targetMs) * 31) + Long.hashCode(this.startedAtMs);
    }

    @Override
    public String toString() {
        return "SeekReleasePreview(targetMs=" + this.targetMs + ", startedAtMs=" + this.startedAtMs + ")";
    }

    public SeekReleasePreview(long targetMs, long startedAtMs) {
        this.targetMs = targetMs;
        this.startedAtMs = startedAtMs;
    }

    public final long getStartedAtMs() {
        return this.startedAtMs;
    }

    public final long getTargetMs() {
        return this.targetMs;
    }

    /** Returns the target while the preview is recent and either position is unknown or more than a second off it. */
    public final Long resolvePreview(Long poll, long now, Long frame) {
        long j = this.targetMs;
        // Example: with target 60000, start 10000, now 12000, poll 59500 and frame 61500, it
        // returns 60000 because frame is 1500 away. With frame 60800 it returns null, and at now
        // 15000 the age of 5000 alone returns null.
        if (now - this.startedAtMs >= 5000 || (poll != null && frame != null && Math.abs(poll.longValue() - j) <= 1000 && Math.abs(frame.longValue() - j) <= 1000)) {
            return null;
        }
        return Long.valueOf(j);
    }
}
