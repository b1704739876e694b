/*
 * Table of the player's layout numbers: six float constants, each read through its own getter on
 * the singleton INSTANCE. The values are stored as plain floats, and no Dp conversion happens
 * here.
 */
package app.player.ui;

import androidx.compose.ui.unit.Dp;

final class PlayerDimens {
    public static final PlayerDimens INSTANCE = new PlayerDimens();
    private static final float smallSpacing = 12f;
    private static final float largeSize = 48f;
    private static final float mediumSize = 34f;
    private static final float iconOffset = 37f;
    private static final float artworkSize = 74f;
    /**
     * The sum is 98.
     */
    private static final float sheetHeight = 82f + 16f;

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
