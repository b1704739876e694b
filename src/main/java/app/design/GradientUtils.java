package app.design;

import androidx.compose.ui.geometry.Offset;
import androidx.compose.ui.geometry.OffsetKt;

import kotlin.Pair;
import kotlin.TuplesKt;

/**
 * Common gradient helpers shared across the design system.
 */

public abstract class GradientUtils {

    /**
     * Converts an angle in degrees into normalized start and end offsets spanning [0..1] in both axes.
     * 0° = bottom->top, 90° = left->right, 180° = top->bottom, 270° = right->left.
     */
    public static final Pair angleToOffsets(double angle) {
        // For 90°, dx = 1 and dy ≈ 0, giving start (0, 0.5) and end (1, 0.5); y grows downward, so
        // the cosine is negated.
        double rad = (angle * Math.PI) / 180.0;
        double dx = Math.sin(rad);
        double dy = -Math.cos(rad);
        // Start and end mirror around the centre (0.5, 0.5), so both stay within [0, 1].
        float startX = (float) (0.5d - (dx / 2.0d));
        float startY = (float) (0.5d - (dy / 2.0d));
        float endX = (float) (0.5d + (dx / 2.0d));
        float endY = (float) (0.5d + (dy / 2.0d));
        // Java sees an Offset as its packed long, so the pair holds the two packed offsets.
        return TuplesKt.to(OffsetKt.Offset(startX, startY), OffsetKt.Offset(endX, endY));
    }
}
