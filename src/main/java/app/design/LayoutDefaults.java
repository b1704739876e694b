package app.design;

import androidx.compose.ui.unit.Dp;

import kotlin.comparisons.ComparisonsKt;
import kotlin.ranges.RangesKt;

public abstract class LayoutDefaults {

    /** Breakpoint that defines when wide layouts should be used. */
    private static final float mediumWidthBreakpoint = Dp.constructor_impl(600);

    private static final float minPaneWidth = Dp.constructor_impl(320);

    private static final float maxPaneWidth = Dp.constructor_impl(560);

    /**
     * Two panes only when width is strictly greater than height and the shorter side is at least
     * 600dp; otherwise one pane with both widths equal to width.
     */
    public static final DualPaneSpec computePanes(float width, float height) {
        if (Dp.compareTo_0680j_4_2(width, height) <= 0 || Dp.compareTo_0680j_4_2(ComparisonsKt.minOf(Dp.box_impl(width), Dp.box_impl(height)).unbox_impl(), mediumWidthBreakpoint) < 0) {
            return new DualPaneSpec(false, width, width, null);
        }
        // The right pane is 40% of width held in [320, 560] dp, then capped at 46%: width 650
        // gives 260, raised to 320, capped to 299, leaving 351 on the left.
        float right = RangesKt.coerceAtMost(RangesKt.coerceIn(Dp.box_impl(Dp.constructor_impl(width * 0.4f)), Dp.box_impl(minPaneWidth), Dp.box_impl(maxPaneWidth)), Dp.box_impl(Dp.constructor_impl(width * 0.46f))).unbox_impl();
        float left = Dp.constructor_impl(width - right);
        return new DualPaneSpec(true, left, right, null);
    }

    public static final AppResponsiveLayout computeLayout(float width) {
        // Breakpoints at 600, 840 and 1100 dp include their lower bound: 840 gives 3 columns and
        // 28 padding.
        int gridColumns = Dp.compareTo_0680j_4_2(width, Dp.constructor_impl(600)) < 0 ? 2 : Dp.compareTo_0680j_4_2(width, Dp.constructor_impl(840)) < 0 ? 3 : Dp.compareTo_0680j_4_2(width, Dp.constructor_impl(1100)) < 0 ? 4 : 5;
        float horizontalPadding = Dp.compareTo_0680j_4_2(width, Dp.constructor_impl(600)) < 0 ? Dp.constructor_impl(20) : Dp.compareTo_0680j_4_2(width, Dp.constructor_impl(840)) < 0 ? Dp.constructor_impl(28) : Dp.constructor_impl(32);
        float contentMaxWidth = ComparisonsKt.minOf(Dp.box_impl(width), Dp.box_impl(Dp.constructor_impl(1200))).unbox_impl();
        float textMaxWidth = ComparisonsKt.minOf(Dp.box_impl(width), Dp.box_impl(Dp.constructor_impl(720))).unbox_impl();
        // Dialog width is 88% of content width, at most 400: content 360 gives 316.8.
        float dialogMaxWidth = ComparisonsKt.minOf(Dp.box_impl(Dp.constructor_impl(contentMaxWidth * 0.88f)), Dp.box_impl(Dp.constructor_impl(400))).unbox_impl();
        // Centres the capped content, then adds padding: width 1400 gives (1400 - 1200) / 2 + 32 =
        // 132.
        float left = Dp.constructor_impl(Dp.constructor_impl(Dp.constructor_impl(width - contentMaxWidth) / 2) + horizontalPadding);
        float left2 = Dp.constructor_impl(Dp.constructor_impl(Dp.constructor_impl(width - textMaxWidth) / 2) + horizontalPadding);
        return new AppResponsiveLayout(gridColumns, horizontalPadding, contentMaxWidth, textMaxWidth, dialogMaxWidth, left, left2, null);
    }
}
