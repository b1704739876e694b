package app.design;

import androidx.compose.ui.unit.Dp;

/**
 * Centralized dimensions for the design system.
 */

public final class Dimens {
    public static final Dimens INSTANCE = new Dimens();

    /**
     * Dp values are plain floats seen from Java, so these sizes are density-independent and
     * converted to pixels only when drawn.
     */
    private static final float sheetPeekHeight = 98;
    private static final float closeButtonSize = 44;
    private static final float handleWidth = 23;
    private static final float handleHeight = 22;

    private Dimens() {
    }

    public final float getCloseButtonSize() {
        return closeButtonSize;
    }

    public final float getHandleWidth() {
        return handleWidth;
    }
}
