/*
 * Empty composable body that RecommendationContentComposables exposes as the header placeholder.
 * Like the footer and default placeholders, it emits no layout: it runs only the skip check and an
 * optional pair of trace events, keyed by the same number the wrapper uses.
 */
package app.player.ui;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class HeaderPlaceholder implements Function2 {
    public static final HeaderPlaceholder INSTANCE = new HeaderPlaceholder();

    HeaderPlaceholder() {
    }

    @Override // kotlin.jvm.functions.Function2
    public Object invoke(Object obj, Object obj2) {
        content((Composer) obj, ((Number) obj2).intValue());
        return Unit.INSTANCE;
    }

    public final void content(Composer composer, int i) {
        // Skipping needs both the mask bits saying the inputs are unchanged and a composer that
        // allows skipping.
        if ((i & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(216681032, i, -1, "com.fenridor.music.android.feature.player.ui.ComposableSingletons$RecommendationContentKt.lambda$216681032.<anonymous> (RecommendationContent.kt:130)");
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
