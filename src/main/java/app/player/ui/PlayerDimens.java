package app.player.ui;

import androidx.compose.ui.unit.Dp;

/**
 * These are fixed dp sizes kept as raw float values, so callers handle them as Dp values.
 */
final class PlayerDimens {
    public static final PlayerDimens INSTANCE = new PlayerDimens();
    private static final float smallSpacing = Dp.constructor_impl(12);
    private static final float largeSize = Dp.constructor_impl(48);
    private static final float mediumSize = Dp.constructor_impl(34);
    private static final float iconOffset = Dp.constructor_impl(37);
    private static final float artworkSize = Dp.constructor_impl(74);
    /**
     * Sheet height is 82 dp plus 16 dp, which is 98 dp.
     */
    private static final float sheetHeight = Dp.constructor_impl(Dp.constructor_impl(82) + Dp.constructor_impl(16));

    private PlayerDimens() {
    }

    public final float getSmallSpacing() {
        return smallSpacing;
    }

    public final float getLargeSize() {
        return largeSize;
    }

    public final float getMediumSize() {
        return mediumSize;
    }

    public final float getIconOffset() {
        return iconOffset;
    }

    public final float getArtworkSize() {
        return artworkSize;
    }

    public final float getSheetHeight() {
        return sheetHeight;
    }
}
