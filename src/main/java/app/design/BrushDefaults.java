package app.design;

import androidx.compose.ui.graphics.Brush;
import androidx.compose.ui.graphics.Color;

import kotlin.collections.CollectionsKt;

/**
 * Centralized brush factories to keep gradients consistent and cheap to obtain.
 */

public final class BrushDefaults {

    public static final BrushDefaults INSTANCE = new BrushDefaults();

    private static final Brush gradientBrush;

    static {
        // Theme colours are read once at class load, so the brush keeps those values; the list
        // order, error then highlight then accent, sets the colour stops.
        Brush.Companion companion = Brush.Companion;
        AppTheme2 theme = AppTheme2.INSTANCE;
        // start, end and tile mode use their defaults (mask 14)
        gradientBrush = Brush.Companion.linearGradient_mHitzGk$default_2(companion, CollectionsKt.listOf(Color.box_impl(theme.getError()), Color.box_impl(theme.getHighlight()), Color.box_impl(theme.getAccent())), 0L, 0L, 0, 14, null);
    }

    private BrushDefaults() {
    }

    public final Brush getGradientBrush() {
        return gradientBrush;
    }
}
