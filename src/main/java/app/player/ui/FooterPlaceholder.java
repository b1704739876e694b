/*
 * Composable body with no UI of its own, which RecommendationContentComposables uses as the footer
 * placeholder. It returns early through skipToGroupEnd when the composer may skip, and otherwise
 * only brackets an empty body with trace start and end events.
 */
package app.player.ui;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class FooterPlaceholder implements Function2 {
    public static final FooterPlaceholder INSTANCE = new FooterPlaceholder();

    FooterPlaceholder() {
    }

    @Override // kotlin.jvm.functions.Function2
    public Object invoke(Object obj, Object obj2) {
        content((Composer) obj, ((Number) obj2).intValue());
        return Unit.INSTANCE;
    }

    public final void content(Composer composer, int i) {
        if ((i & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(580003053, i, -1, "com.fenridor.music.android.feature.player.ui.ComposableSingletons$RecommendationContentKt.lambda$580003053.<anonymous> (RecommendationContent.kt:176)");
        }
        // The end event is gated on the same tracing check as the start, so begin and end stay
        // paired.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
