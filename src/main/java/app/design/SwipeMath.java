package app.design;

import kotlin.ranges.RangesKt;

/**
 * Pure, side-effect free math for draggable gestures.
 * Keeps part-to-whole calculations (progress/scale/fractions) in one place.
 */

public final class SwipeMath {

    /**
     * Stateless singleton; every method is pure.
     */
    public static final SwipeMath INSTANCE = new SwipeMath();

    /**
     * Split point between the collapsing and expanding phases; at 0.5 the non-positive denominator
     * guards below never trigger.
     */
    private float getThreshold() {
        return 0.5f;
    }

    private SwipeMath() {
    }

    /**
     * Clamps a value between 0 and maxValue.
     */
    public final float clampValue(float raw, float maxValue) {
        return RangesKt.coerceIn(raw, 0.0f, maxValue);
    }

    /**
     * Applies a delta to current, clamped to [0, maxValue]. Returns the clamped next value and the consumed delta:
     * the whole delta when it is positive, otherwise the change actually applied after clamping.
     */
    public final ConsumedDelta consumeDelta(float current, float delta, float maxValue) {
        // A positive delta is reported as fully consumed even when clamping cuts it short: current
        // 90, delta 20, max 100 gives next 100, consumed 20.
        if (delta > 0.0f) {
            float next = clampValue(current + delta, maxValue);
            return new ConsumedDelta(next, delta);
        }
        // A zero or negative delta reports only what was applied: current 5, delta -10 gives next
        // 0, consumed -5.
        float next = clampValue(delta + current, maxValue);
        return new ConsumedDelta(next, next - current);
    }

    /**
     * Maps progress above threshold to a [0, 1] factor for UI phases that expand once threshold is crossed.
     */
    public final float progressAboveThreshold(float progress) {
        float threshold = getThreshold();
        float denom = 1.0f - threshold;
        if (denom <= 0.0f) {
            return progress >= 1.0f ? 1.0f : 0.0f;
        }
        // With threshold 0.5, progress 0.75 gives 0.25 / 0.5 = 0.5; progress at or below 0.5
        // clamps to 0.
        float value = (progress - threshold) / denom;
        return RangesKt.coerceIn(value, 0.0f, 1.0f);
    }

    /**
     * Maps progress below threshold to [0, 1] for the collapsing phase.
     */
    public final float progressBelowThreshold(float progress) {
        float threshold = getThreshold();
        if (threshold <= 0.0f) {
            return 0.0f;
        }
        // With threshold 0.5, progress 0.25 gives 1 - 0.5 = 0.5; progress 0 gives 1, and 0.5 or
        // more gives 0.
        float value = 1.0f - (progress / threshold);
        return RangesKt.coerceIn(value, 0.0f, 1.0f);
    }

    /**
     * Fraction of part over whole, clamped to [0, 1]; 0 when whole is not positive.
     */
    public final float fractionOf(float part, float whole) {
        // Avoids dividing by zero or producing a negative ratio.
        if (whole <= 0.0f) {
            return 0.0f;
        }
        return RangesKt.coerceIn(part / whole, 0.0f, 1.0f);
    }

    /**
     * Phase decision that can be unit-tested and reused: claim drag if progress >= threshold.
     */
    public final boolean isAtLeast(float progress, float threshold) {
        return progress >= threshold;
    }

    public static final class ConsumedDelta {

        private final float next;
        private final float consumed;

        public ConsumedDelta(float next, float consumed) {
            this.next = next;
            this.consumed = consumed;
        }

        public final float getConsumed() {
            return this.consumed;
        }

        public final float getNext() {
            return this.next;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ConsumedDelta)) return false;
            ConsumedDelta other = (ConsumedDelta) o;
            return Float.compare(this.next, other.next) == 0
                    && Float.compare(this.consumed, other.consumed) == 0;
        }

        @Override
        public int hashCode() {
            return Float.hashCode(this.next) * 31 + Float.hashCode(this.consumed);
        }

        @Override
        public String toString() {
            return "ConsumedDelta(next=" + next + ", consumed=" + consumed + ")";
        }
    }
}
