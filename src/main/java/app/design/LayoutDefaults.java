/*
 * Derives layout sizes from window dimensions with pure functions and no shared state.
 * computePanes decides whether to split the window into two panes and how wide each one is.
 * computeLayout picks grid columns, padding, maximum widths for content, text and dialogs, and the
 * left offsets that centre them.
 */
package app.design;

import androidx.compose.ui.unit.Dp;

import kotlin.comparisons.ComparisonsKt;
import kotlin.ranges.RangesKt;

public abstract class LayoutDefaults {

    /** Breakpoint that defines when wide layouts should be used. */
    private static final float mediumWidthBreakpoint = 600;

    private static final float minPaneWidth = 320;

    private static final float maxPaneWidth = 560;

    public static final DualPaneSpec computePanes(float width, float height) {
        // A portrait or square window, or one whose shorter side is under 600, gets false and the
        // full width in both size slots.
        if (Float.compare(width, height) <= 0 || Float.compare(Math.min(width, height), mediumWidthBreakpoint) < 0) {
            return DualPaneSpec.of(false, width, width);
        }
        // The right pane is 40% of width, kept within 320..560 and then capped at 46% of width.
        // For example, width 1000 gives right 400 and left 600, and width 1500 gives 600 clamped
        // to 560.
        float right = RangesKt.coerceAtMost(RangesKt.coerceIn(width * 0.4f, minPaneWidth, maxPaneWidth), width * 0.46f);
        float left = width - right;
        return DualPaneSpec.of(true, left, right);
    }

    public static final AppResponsiveLayout computeLayout(float width) {
        // Width 900 gives 4 columns and padding 32. Content max is 900, so left is 32, and text
        // max is 720, so left2 is 90 + 32 = 122.
        int gridColumns = Float.compare(width, 600) < 0 ? 2 : Float.compare(width, 840) < 0 ? 3 : Float.compare(width, 1100) < 0 ? 4 : 5;
        float horizontalPadding = Float.compare(width, 600) < 0 ? 20 : Float.compare(width, 840) < 0 ? 28 : 32;
        float contentMaxWidth = Math.min(width, 1200);
        float textMaxWidth = Math.min(width, 720);
        float dialogMaxWidth = Math.min(contentMaxWidth * 0.88f, 400);
        float left = ((width - contentMaxWidth) / 2) + horizontalPadding;
        float left2 = ((width - textMaxWidth) / 2) + horizontalPadding;
        return AppResponsiveLayout.of(gridColumns, horizontalPadding, contentMaxWidth, textMaxWidth, dialogMaxWidth, left, left2);
    }
}
