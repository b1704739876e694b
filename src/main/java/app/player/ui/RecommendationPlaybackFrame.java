/*
 * Immutable pair of a playback position in milliseconds and an isPlayingPage flag. Equality and
 * hashing cover both fields, so two frames built from the same inputs compare and hash alike.
 */
package app.player.ui;

public final class RecommendationPlaybackFrame {
    private final boolean isPlayingPage;
    private final long positionMs;

    public final long getPositionMs() {
        return this.positionMs;
    }

    public final boolean getIsPlayingPage() {
        return this.isPlayingPage;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RecommendationPlaybackFrame)) {
            return false;
        }
        RecommendationPlaybackFrame recommendationPlaybackFrame = (RecommendationPlaybackFrame) other;
        // Both fields must match, so frames that differ by a single millisecond of position are
        // unequal.
        if (this.isPlayingPage != recommendationPlaybackFrame.isPlayingPage || this.positionMs != recommendationPlaybackFrame.positionMs) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Example: (true, 1000) hashes to 1231 * 31 + 1000 = 39161, since Boolean.hashCode(true)
        // is 1231.
        return (Boolean.hashCode(this.isPlayingPage) * 31) + Long.hashCode(this.positionMs);
    }

    @Override
    public String toString() {
        return "RecommendationPlaybackFrame(isPlayingPage=" + this.isPlayingPage + ", positionMs=" + this.positionMs + ")";
    }

    public RecommendationPlaybackFrame(boolean isPlayingPage, long positionMs) {
        this.isPlayingPage = isPlayingPage;
        this.positionMs = positionMs;
    }
}
