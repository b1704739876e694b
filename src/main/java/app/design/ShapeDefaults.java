/*
 * Provides one RoundedCornerShape built at class load from the integer 50, which is a corner
 * percent, so every corner is half the shorter side and gives a pill or circle outline.
 */
package app.design;

import androidx.compose.foundation.shape.RoundedCornerShape;
import androidx.compose.foundation.shape.RoundedCornerShapeKt;

/**
 * Centralized default shapes to keep components consistent across the app.
 */

public final class ShapeDefaults {

    public static final ShapeDefaults INSTANCE = new ShapeDefaults();

    private static final RoundedCornerShape defaultShape = RoundedCornerShapeKt.RoundedCornerShape(50);

    private ShapeDefaults() {
    }

    public final RoundedCornerShape getDefaultShape() {
        return defaultShape;
    }
}
