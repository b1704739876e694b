/*
 * Turns swipe progress into one animation frame. calculateFrame clamps the input to 0..1 and
 * derives six linear values: three translations moving from 1 to 0, an outgoing translation moving
 * from 0 to -1, and two scales that both end near 1. Frame holds that result and is compared with
 * Float.compare over all six fields.
 */
package app.player.ui;

import kotlin.ranges.RangesKt;

public final class SwipeFrameCalculator {
    public static final SwipeFrameCalculator INSTANCE = new SwipeFrameCalculator();

    private SwipeFrameCalculator() {
    }

    public final Frame calculateFrame(float coerceIn) {
        // Progress below 0 or above 1 is clamped to 0 or 1, so out-of-range input yields the end
        // frames.
        float fCoerceIn = RangesKt.coerceIn(coerceIn, 0.0f, 1.0f);
        // At 0.5 this gives outgoing -0.5, the other three translations 0.5, demotedScale
        // 1.2857142 and promotedScale 0.8181818. At 0 the scales start at 1.5714285 and 0.6363636.
        return new Frame(-fCoerceIn, 1.0f - fCoerceIn, 1.5714285f - (0.57142854f * fCoerceIn), 1.0f - fCoerceIn, (fCoerceIn * 0.36363637f) + 0.6363636f, 1.0f - fCoerceIn);
    }

    public static final class Frame {
        private final float demotedScale;
        private final float demotedTranslation;
        private final float incomingTranslation;
        private final float outgoingTranslation;
        private final float promotedScale;
        private final float promotedTranslation;

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Frame)) {
                return false;
            }
            Frame frame = (Frame) other;
            // Float.compare treats -0.0f and 0.0f as different, and a progress of 0 yields -0.0f
            // for outgoingTranslation, so that frame is not equal to one built with 0.0f.
            if (Float.compare(this.outgoingTranslation, frame.outgoingTranslation) != 0 || Float.compare(this.demotedTranslation, frame.demotedTranslation) != 0 || Float.compare(this.demotedScale, frame.demotedScale) != 0 || Float.compare(this.promotedTranslation, frame.promotedTranslation) != 0 || Float.compare(this.promotedScale, frame.promotedScale) != 0 || Float.compare(this.incomingTranslation, frame.incomingTranslation) != 0) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return (((((((((Float.hashCode(this.outgoingTranslation) * 31) + Float.hashCode(this.demotedTranslation)) * 31) + Float.hashCode(this.demotedScale)) * 31) + Float.hashCode(this.promotedTranslation)) * 31) + Float.hashCode(this.promotedScale)) * 31) + Float.hashCode(this.incomingTranslation);
        }

        @Override
        public String toString() {
            return "Frame(outgoingTranslation=" + this.outgoingTranslation + ", demotedTranslation=" + this.demotedTranslation + ", demotedScale=" + this.demotedScale + ", promotedTranslation=" + this.promotedTranslation + ", promotedScale=" + this.promotedScale + ", incomingTranslation=" + this.incomingTranslation + ")";
        }

        public Frame(float outgoingTranslation, float demotedTranslation, float demotedScale, float promotedTranslation, float promotedScale, float incomingTranslation) {
            this.outgoingTranslation = outgoingTranslation;
            this.demotedTranslation = demotedTranslation;
            this.demotedScale = demotedScale;
            this.promotedTranslation = promotedTranslation;
            this.promotedScale = promotedScale;
            this.incomingTranslation = incomingTranslation;
        }

        public final float getDemotedScale() {
            return this.demotedScale;
        }

        public final float getPromotedScale() {
            return this.promotedScale;
        }
    }
}
