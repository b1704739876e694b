/*
 * Immutable value object for one lyrics-browsing summary: the furthest line reached, the deepest
 * scroll percentage, the active seconds, the scroll count and whether auto-follow was turned off.
 * Equality and hashing cover all five fields, so two summaries with identical values compare
 * equal.
 */
package app.lyrics;

public final class LyricsBrowseSummary {
    private final int maxLine;
    private final int maxDepthPct;
    private final long activeSec;
    private final int scrollCount;
    private final boolean autoFollowDisabled;

    public LyricsBrowseSummary(int maxLine, int maxDepthPct, long activeSec, int scrollCount, boolean autoFollowDisabled) {
        this.maxLine = maxLine;
        this.maxDepthPct = maxDepthPct;
        this.activeSec = activeSec;
        this.scrollCount = scrollCount;
        this.autoFollowDisabled = autoFollowDisabled;
    }

    public final long getActiveSec() {
        return this.activeSec;
    }

    public final boolean isAutoFollowDisabled() {
        return this.autoFollowDisabled;
    }

    public final int getMaxDepthPct() {
        return this.maxDepthPct;
    }

    public final int getMaxLine() {
        return this.maxLine;
    }

    public final int getScrollCount() {
        return this.scrollCount;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LyricsBrowseSummary)) {
            return false;
        }
        LyricsBrowseSummary lyricsBrowseSummary = (LyricsBrowseSummary) obj;
        // Every field must match; a difference in any single one, such as scrollCount 3 against 4,
        // makes the summaries unequal.
        if (this.maxLine != lyricsBrowseSummary.maxLine || this.maxDepthPct != lyricsBrowseSummary.maxDepthPct || this.activeSec != lyricsBrowseSummary.activeSec || this.scrollCount != lyricsBrowseSummary.scrollCount || this.autoFollowDisabled != lyricsBrowseSummary.autoFollowDisabled) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // Combines the fields with the usual multiply-by-31 chain, and int overflow simply wraps.
        // Example: all numbers 0 with autoFollowDisabled false gives Boolean.hashCode(false),
        // which is 1237; with true it gives 1231.
        return (((((((Integer.hashCode(this.maxLine) * 31) + Integer.hashCode(this.maxDepthPct)) * 31) + Long.hashCode(this.activeSec)) * 31) + Integer.hashCode(this.scrollCount)) * 31) + Boolean.hashCode(this.autoFollowDisabled);
    }

    public String toString() {
        // The text label reads TimedLyricsBrowseSummary rather than the class name, so log
        // searches must use that label.
        return "TimedLyricsBrowseSummary(maxLine=" + this.maxLine + ", maxDepthPct=" + this.maxDepthPct + ", activeSec=" + this.activeSec + ", scrollCount=" + this.scrollCount + ", autoFollowDisabled=" + this.autoFollowDisabled + ')';
    }
}
