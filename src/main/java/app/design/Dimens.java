package app.design;

import androidx.compose.ui.unit.Dp;

/**
 * Centralized dimensions for the design system.
 */

public final class Dimens {
    public static final Dimens INSTANCE = new Dimens();

    /**
     * Dp.constructor_impl wraps a plain float as dp, so these sizes are density-independent and
     * converted to pixels only when drawn.
     */
    private static final float sheetPeekHeight = Dp.constructor_impl(98);
    private static final float closeButtonSize = Dp.constructor_impl(44);
    private static final float handleWidth = Dp.constructor_impl(23);
    private static final float handleHeight = Dp.constructor_impl(22);

    private Dimens() {
    }

    public final float getCloseButtonSize() {
        return closeButtonSize;
    }

    public final float getHandleWidth() {
        return handleWidth;
    }
}
